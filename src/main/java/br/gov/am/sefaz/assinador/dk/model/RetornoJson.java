/*
 * Builds the JSON reply to a request: a success flag, an optional error message, an optional list
 * of uploads rendered by PdfUpload.getDocumentoJson, and extra named values, written in that
 * order. When a callback name passes ER_CALLBACK the object is wrapped as callback(...) for JSONP;
 * otherwise plain JSON is returned. Strings reach toJson already passed through
 * Utils.formatJsonValue by setMsgErro, setException or addParam.
 */
package br.gov.am.sefaz.assinador.dk.model;

import br.gov.am.sefaz.assinador.dk.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RetornoJson {

	/**
	 * A JSONP callback: a dotted name such as "app.onRetorno".
	 */
	public static final String ER_CALLBACK = "[a-zA-Z_$][0-9a-zA-Z_$]*(\\.[a-zA-Z_$][0-9a-zA-Z_$]*)*";
	
	private boolean sucesso;
	/**
	 * A LinkedHashMap created on the first addParam, so entries are written in insertion order.
	 */
	private Map<String, Object> valores;
	private String msgErro;
	private String callback;
	private List<PdfUpload> docs = null;
	
	public RetornoJson() {
		super();
		this.sucesso = false;
		this.valores = null;
		this.callback = null;
	}
	
	public RetornoJson(boolean sucesso) {
		super();
		this.sucesso = sucesso;
		this.valores = null;
		this.callback = null;
	}

	public boolean isSucesso() {
		return sucesso;
	}

	public void setSucesso(boolean sucesso) {
		this.sucesso = sucesso;
	}

	public Map<String, Object> getValores() {
		return valores;
	}

	public void setValores(Map<String, Object> valores) {
		this.valores = valores;
	}

	public String getMsgErro() {
		return msgErro;
	}

	public void setMsgErro(String msgErro) {
		if(msgErro != null)
			msgErro = Utils.formatJsonValue(msgErro);
		this.msgErro = msgErro;
	}
	
	public void setException(Exception e) {
		this.sucesso = false;
		// Keeps the last colon-separated piece of the message's first line: "java.io.IOException:
		// falha\n..." gives " falha", leading space included; a null message yields an empty text.
		String[] arr = Utils.nvl(e.getMessage(), "").split("\n")[0].split(":");
		this.msgErro = Utils.formatJsonValue(arr[arr.length -1]);
	}
	
	public void addParam(String param, Object value) {
		if(this.valores == null) {
			this.valores = new LinkedHashMap<String, Object>();
		}
		if(value instanceof String)
			value = Utils.formatJsonValue((String)value);
		this.valores.put(param, value);
	}

	public String toJson() {
		StringBuilder json = new StringBuilder();
		String delimiter = "";
		if (this.callback != null) {
			json.append(this.callback).append("(");
		}
		json.append(new StringBuilder("{\"sucesso\":").append(this.sucesso).toString());
		if (this.msgErro != null) {
			json.append(new StringBuilder(",\"msgErro\":\"").append(this.msgErro.replaceAll("[\\r\\n]", "")).append("\"").toString());
		}
		if (this.docs != null) {
			json.append(",\"docs\":[");
			for (PdfUpload pu : this.docs) {
				json.append(new StringBuilder(delimiter).append(pu.getDocumentoJson()).toString());
				delimiter = ",";
			}
			json.append("]");
		}
		if (this.valores != null) {
			for (Map.Entry<String, Object> entry : this.valores.entrySet()) {
				Object value = entry.getValue();
				// Only Boolean, Double, Long and String values are written as such; null and any
				// other type, such as Integer, become JSON null. Keys are written unescaped.
				String strValue = "null";
				if (value != null) {
					if (value instanceof Boolean) {
						strValue = new StringBuilder().append((Boolean) value).toString();
					} else if (value instanceof Double) {
						strValue = new StringBuilder().append((Double) value).toString();
					} else if (value instanceof Long) {
						strValue = new StringBuilder().append((Long) value).toString();
					} else if (value instanceof String) {
						// Strings are quoted but not escaped here; addParam has already formatted
						// them.
						strValue = new StringBuilder("\"").append((String) value).append("\"").toString();
					}
				}
				json.append(new StringBuilder(",\"").append(entry.getKey()).append("\":").append(strValue).toString());
			}
		}
		json.append("}");
		if (this.callback != null) {
			json.append(")");
		}
		return json.toString();
	}

	public String getCallback() {
		return callback;
	}

	/**
	 * Blank names or names failing ER_CALLBACK are dropped, so "app.onRetorno" wraps the output
	 * but "f(1)" leaves plain JSON.
	 */
	public void setCallback(String callback) {
		if(callback != null && callback.trim().isEmpty()) {
			callback = null;
		}
		if(callback != null && !callback.matches(ER_CALLBACK)) {
			callback = null;
		}
		this.callback = callback;
	}

	/**
	 * Keeps the caller's list itself, so changes made to it before toJson show up in the output.
	 */
	public void addDocs(List<PdfUpload> lista) {
		docs = lista;
	}

	
	@Override
	public String toString() {
		return new StringBuilder("RetornoJson [sucesso=").append(sucesso).append(", valores=").append(valores).append(", msgErro=").append(msgErro).append("]").toString();
	}
}
