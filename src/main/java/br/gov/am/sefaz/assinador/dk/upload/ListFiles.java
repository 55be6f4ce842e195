package br.gov.am.sefaz.assinador.dk.upload;

import br.gov.am.sefaz.assinador.dk.dto.FileItemDTO;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Lê o corpo multipart/form-data de um pedido, depois dos cabeçalhos: cada arquivo vai para a
 * lista de arquivos do pedido e cada campo simples para os seus parâmetros.
 */
public class ListFiles {

	public void readFiles(DataInputStream input, UrlReq param) throws Exception {
		FileUpload upload = new FileUpload(new DiskFileItemFactory());
		// Os cabeçalhos das partes são lidos byte a byte; FileItemDTO refaz o nome do arquivo em UTF-8.
		upload.setHeaderEncoding(StandardCharsets.ISO_8859_1.name());

		for (List<FileItem> itens : upload.parseParameterMap(new Corpo(input, param)).values()) {
			for (FileItem item : itens) {
				if (item.isFormField()) {
					param.add(item.getFieldName(), item.getString());
				} else {
					param.addFile(new FileItemDTO(item));
				}
			}
		}
	}

	/**
	 * O corpo do pedido, com o tipo e o tamanho lidos dos cabeçalhos.
	 */
	private static class Corpo implements RequestContext {

		private final InputStream input;
		private final UrlReq param;

		Corpo(InputStream input, UrlReq param) {
			this.input = input;
			this.param = param;
		}

		@Override
		public String getCharacterEncoding() {
			return StandardCharsets.ISO_8859_1.name();
		}

		@Override
		public String getContentType() {
			// A linha guardada é "Content-Type: multipart/form-data; boundary=...".
			String linha = param.getLineBoundary();
			return linha.substring(linha.indexOf(':') + 1).trim();
		}

		@Override
		public int getContentLength() {
			return (int) param.getLength();
		}

		@Override
		public InputStream getInputStream() {
			return input;
		}
	}
}
