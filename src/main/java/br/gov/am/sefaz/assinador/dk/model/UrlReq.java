/*
 * Holds one incoming request: its url, a navegador string, a POST flag, a declared length, a map
 * of trimmed parameters, attached file items and a multipart boundary line. Callers fill it
 * through the constructors, add and addFile. They read parameters back as typed values through
 * getParamLong, getParamInt and getSID, or as a JSON object through getJson. getComando maps the
 * stored url to a Comando value. Both constructors create the parameter map and the file list, so
 * add and addFile work straight away.
 */
package br.gov.am.sefaz.assinador.dk.model;

import br.gov.am.sefaz.assinador.dk.dto.FileItemDTO;
import br.gov.am.sefaz.assinador.dk.enums.Comando;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;

public class UrlReq {
	private String url;

	private String navegador;

	/**
	 * Keys and values are stored trimmed, and a repeated key overwrites the earlier value.
	 */
	private Map<String, String> params;

	private boolean post;

	private long length;

	private List<FileItemDTO> files;

	private String lineBoundary;

	public UrlReq(String url, String navegador, long length, boolean post) {
		this.url = url;
		this.navegador = navegador;
		this.params = new HashMap<>();
		this.post = post;
		this.length = length;
		this.files = new ArrayList<>();
	}

	public UrlReq() {
		this.params = new HashMap<>();
		this.files = new ArrayList<>();
	}

	public void add(String key, String value) {
		// Because both sides are trimmed, " sid " and "sid" land on the same key. A null key or
		// value fails with NullPointerException on trim.
		this.params.put(key.trim(), value.trim());
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNavegador() {
		return this.navegador;
	}

	public void setNavegador(String navegador) {
		this.navegador = navegador;
	}

	public Map<String, String> getParams() {
		return this.params;
	}

	/**
	 * Keys come out in HashMap order, not insertion order, and keys and values are escaped as JSON
	 * strings. No parameters give "{}".
	 */
	public String getJson() {
		StringBuilder retorno = new StringBuilder();
		String delimiter = "";
		for (Map.Entry<String, String> et : this.params.entrySet()) {
			// The delimiter is empty for the first entry and a comma afterwards, so entries a=1
			// and b=2 give {"a":"1","b":"2"}, in whatever order the map yields them.
			retorno.append((delimiter + "\"" + StringEscapeUtils.escapeJson(et.getKey()) + "\":\"" + StringEscapeUtils.escapeJson(et.getValue()) + "\""));
			delimiter = ",";
		}
		return "{" + retorno.toString() + "}";
	}

	public boolean isPost() {
		return this.post;
	}

	public void setPost(boolean post) {
		this.post = post;
	}

	public long getLength() {
		return this.length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public Long getParamLong(String param) {
		Long retorno = null;
		// The regex allows only an optional minus sign and digits, so "1.5" or "abc" give null
		// without an exception. Values with too many digits, such as twenty nines, pass the regex
		// but overflow Long; that exception is logged and null is returned.
		if ((this.params != null) && (this.params.get(param) != null) && (this.params.get(param).matches("\\-?\\d+")))
			try {
				retorno = Long.valueOf(this.params.get(param));
			} catch (Exception e) {
				Logger.getLogger(UrlReq.class.getName()).log(Level.SEVERE, null, e);
			}
		return retorno;
	}

	public int getParamInt(String param, int defaultValue) {
		int retorno = defaultValue;
		// The check is the same as in getParamLong, but a missing, non-numeric or out-of-int-range
		// value such as "3000000000" yields defaultValue, with the overflow logged.
		if ((this.params != null) && (this.params.get(param) != null) && (this.params.get(param).matches("\\-?\\d+")))
			try {
				retorno = Integer.parseInt(this.params.get(param));
			} catch (Exception e) {
				Logger.getLogger(UrlReq.class.getName()).log(Level.SEVERE, null, e);
			}
		return retorno;
	}

	public Long getSID() throws SistemaException {
		Long retorno = null;
		// Unlike the other getters, no minus sign is allowed. "-5", a missing sid or an
		// overflowing one all reach the SistemaException below rather than returning null.
		if ((this.params != null) && (this.params.get("sid") != null) && (this.params.get("sid").matches("\\d+")))
			try {
				retorno = Long.valueOf(this.params.get("sid"));
				return retorno;
			} catch (Exception e) {
				Logger.getLogger(UrlReq.class.getName()).log(Level.SEVERE, null, e);
			}
		throw new SistemaException("Sessão inválida");
	}

	public List<FileItemDTO> getFiles() {
		return this.files;
	}

	public void addFile(FileItemDTO fileItemDTO) {
		this.files.add(fileItemDTO);
	}

	public Comando getComando() {
		return Comando.getComando(this.url);
	}

	public String getLineBoundary() {
		return this.lineBoundary;
	}

	public void setLineBoundary(String lineBoundary) {
		this.lineBoundary = lineBoundary;
	}

	@Override
	public String toString() {
		// files and lineBoundary are left out of this text.
		return "UrlReq [url=" + this.url + ", navegador=" + this.navegador + ", params=" + this.params + ", post="
				+ this.post + ", length=" + this.length + "]";
	}
}
