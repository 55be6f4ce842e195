/*
 * Gson adapter for java.util.Date. Reading accepts either a string of digits, taken as epoch
 * milliseconds, or a yyyy-MM-dd date. Writing emits dd/MM/yyyy HH:mm:ss text.
 */
package br.gov.am.sefaz.assinador.dk.serializer;

import br.gov.am.sefaz.assinador.dk.util.Utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.TimeZone;

public class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		if ((json != null) && (!json.isJsonNull()) && (json.isJsonPrimitive())) {
			String str = json.getAsString();
			// Digits only, such as 86400000, give the instant one day after the epoch. A negative
			// number or any other text falls through to the next check.
			if (str.matches("\\d+")) {
				long rightNow = json.getAsJsonPrimitive().getAsLong();
				TimeZone.setDefault(TimeZone.getTimeZone("GMT-4"));
				return new Date(rightNow);
			}
			if ((str.length() == 10) && (str.matches("\\d{4}\\-\\d{2}\\-\\d{2}"))) {
				return Utils.strToDate(str, "yyyy-MM-dd");
			}
		}
		// Null, non-primitive or unmatched input such as "10/05/2020" deserializes to null instead
		// of failing.
		return null;
	}

	@Override
	public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
		// A null date is passed on as a null string, which the context writes as JSON null.
		return context.serialize(date != null ? Utils.dateToString(date, "dd/MM/yyyy HH:mm:ss") : null);
	}
}
