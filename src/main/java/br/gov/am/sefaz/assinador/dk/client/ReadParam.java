/*
 * Parses a raw HTTP request from a stream into a UrlReq. It reads header lines up to the blank
 * line, taking the method and path with the query parameters, Content-Length, User-Agent and any
 * multipart boundary. When a body is announced, the body is read either as a URL-encoded form or
 * handed to ListFiles for multipart content. boundary and input are set during getParamPost, and
 * boundary is never reset, so each request needs a new ReadParam.
 */
package br.gov.am.sefaz.assinador.dk.client;

import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.assinador.dk.upload.ListFiles;
import br.gov.am.sefaz.assinador.dk.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadParam {

	/**
	 * "GET /assinar?x=1 HTTP/1.1" gives group 1 "GET" and group 2 "/assinar?x=1".
	 */
	private static final String ER_REQ="(GET|POST)\\s([^\\s]+)\\s";
	/**
	 * Pairs with empty values are dropped: in "?a=&b=2" only b=2 matches. Values are stored still
	 * percent-encoded.
	 */
	private static final String ER_PARAM="[\\?\\&]([^\\=]+)\\=([^\\&]+)";
	/**
	 * Matched case-sensitively, so a lowercase "content-length:" header leaves the length at 0 and
	 * the body unread.
	 */
	private static final String ER_LENGTH="Content\\-Length\\:\\s?(\\d+)";
	private static final String ER_NAVEGADOR="User\\-Agent\\:([^\\r\\n]+)";
	private static final String ER_FORMDATA="Content-Type: multipart/form-data; boundary=([\\-A-Za-z0-9]+)";
	private static final String ER_LINE="([^\\r\\n]+)";
	
	private String msgErro = null;

	private String boundary = null;
	private DataInputStream input = null;
	
	public UrlReq getParamPost(InputStream is) throws IOException, SistemaException{
		input = new DataInputStream(is);
		UrlReq param = new UrlReq();

		getDadosParam(param);

		boolean formData = this.boundary!=null;
		// Se GET, finaliza metodo
		long totalLength = param.getLength();
		// A length of 0 means a GET or an empty body, and then nothing more is read from the
		// stream.
		if(totalLength>0) {
  		    if(!formData)
  		    	getDadosFormularioPost(param);
  		    else
  		    	getDadosAllFiles(param);
		}

		return param;
	}
	
	private void getDadosParam(UrlReq param) throws NumberFormatException, IOException{
		String line;
		Matcher matcher;
		long totalLength = 0;
		do {
			// Ler linha
			line = input.readLine();
			if(line==null || line.length()==0) break;
			
			// Procura GET | POST e URL
			matcher = Pattern.compile(ER_REQ).matcher(line);
			if(matcher.find()) {
				param.setPost("POST".equalsIgnoreCase(matcher.group(1)));
				String url = matcher.group(2);
				getParamsIfGet(param,url);
			}
				
			// Procura tamanho do conteudo
			matcher = Pattern.compile(ER_LENGTH).matcher(line);
			if(matcher.find()) {
				totalLength = Long.parseLong( matcher.group(1) );
			}


			// Procura navegador
			matcher = Pattern.compile(ER_NAVEGADOR).matcher(line);
			if(matcher.find()) {
				param.setNavegador( matcher.group(1).trim() );
			}

			// Procura tipo (Formulario ou Arquivo)
			matcher = Pattern.compile(ER_FORMDATA).matcher(line);
			if(matcher.find()) {
				boundary = matcher.group(1).trim();
				param.setLineBoundary(line);
			}
				
			// Headers may arrive in several packets, so only the empty line or the end of the
			// stream ends them.
		} while(true);

		// Set only after the loop, so the last Content-Length header seen wins.
		param.setLength(totalLength);
	}
	
	private void getParamsIfGet(UrlReq param, String url){
		int pos = url.indexOf('?');
		if(pos>-1) {
			param.setUrl( url.substring(0,pos) );
			// The substring keeps the '?' because ER_PARAM needs it as the separator before the
			// first name.
			String paramGet = url.substring(pos);
			Matcher matcher = Pattern.compile(ER_PARAM).matcher(paramGet);
			// Extrai parametros
			while(matcher.find()){
				param.add(matcher.group(1), matcher.group(2));
			}
		}else{
			param.setUrl( url );
		}
	}	

	private void getDadosFormularioPost(UrlReq param) throws IOException{
		Matcher matcher;
		Matcher matcher2;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();	
		final int MAX = 8196;
		byte[] buffer = new byte[MAX];
		int bytes=0;
		
		long totalLength = param.getLength();
		
		// Stops once at least totalLength bytes have arrived or read returns nothing. For example,
		// 10000 bytes may arrive as reads of 8196 and 1804.
		for(long soma=0; soma<totalLength; ) {
			if(0<(bytes=input.read(buffer))) {
				baos.write(buffer,0,bytes);
				soma += bytes;
			}else break;
		}
		// ISO-8859-1 maps each byte to exactly one char, so no byte is lost before matching.
		String line = new String(baos.toByteArray(),StandardCharsets.ISO_8859_1);
		// Only the text up to the first CR or LF is parsed as parameters.
		matcher = Pattern.compile(ER_LINE).matcher(line);
		if(matcher.find()) {
			String params = matcher.group(1);
			// A leading '&' lets ER_PARAM match the first name too, as the '?' does for the URL.
			matcher2 = Pattern.compile(ER_PARAM).matcher("&" + params);
			while(matcher2.find())
				param.add(matcher2.group(1), matcher2.group(2));
		}

	}
	
	private void getDadosAllFiles(UrlReq param) throws SistemaException, IOException {
		try {
			new ListFiles().readFiles( input, param );
		} catch (Exception e) {
			// Any failure while reading the multipart body is wrapped so that callers see only
			// SistemaException.
			throw new SistemaException(e);
		}
		Utils.despeja( input );
		
		if(this.msgErro!=null) throw new SistemaException(this.msgErro);
		
	}

}
