/*
 * Copies an uploaded commons-fileupload item into a temporary file and records the item's UTF-8
 * encoded name and the document format found from the file's bytes. The constructor does all the
 * work. Afterwards callers read the fields and call delete when done, because a file from
 * createTempFile stays on disk until it is removed.
 */
package br.gov.am.sefaz.assinador.dk.dto;

import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.enums.Formato;
import br.gov.am.sefaz.util.assinatura.util.DocumentoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;

public class FileItemDTO {
    private File file;
    private String filename;
    private Formato formato;

    public FileItemDTO(FileItem fi) throws Exception {
        filename = Utils.utf8Encode(fi.getName());
        String extensao = DocumentoUtils.getExtensaoArquivo(filename);
        // The suffix carries the extension taken from the encoded filename, so the temp file keeps
        // the upload's type in its name.
        this.file = File.createTempFile("tmp_", "." + extensao);
        // The temp file is removed when writing it or finding its format fails, since no caller
        // gets this item to delete it.
        try {
            fi.write(file);
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                baos.write(FileUtils.readFileToByteArray(file));
                this.formato = DocumentoUtils.getFormato(baos, filename);
            }
        } catch (Exception e) {
            delete();
            throw e;
        }
    }


    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Formato getFormato() {
        return formato;
    }

    public void setFormato(Formato formato) {
        this.formato = formato;
    }

    /**
     * Does nothing when no file is set; File.delete returns false rather than throwing when the
     * file is already gone.
     */
    public void delete() {
        if (file != null) {
            file.delete();
        }
    }
}
