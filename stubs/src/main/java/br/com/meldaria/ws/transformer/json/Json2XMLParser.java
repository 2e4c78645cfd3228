// Stand-in for the ERP host's JSON-to-XML transformer (not the real product), in the host's JSON form of XML: a
// member holding a value is an attribute, "$" is the element's text, a member holding an object is a child element
// and one holding an array is a child element per item.
package br.com.meldaria.ws.transformer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.jdom.Element;

public class Json2XMLParser {

	public static Element jsonToElement(String name, JsonObject json) {
		Element element = new Element(name);
		for (Map.Entry<String, JsonElement> member : json.entrySet())
			add(element, member.getKey(), member.getValue());
		return element;
	}

	private static void add(Element parent, String name, JsonElement value) {
		if (value == null || value.isJsonNull())
			return;
		if (value.isJsonObject()) {
			parent.addContent(jsonToElement(name, value.getAsJsonObject()));
		} else if (value.isJsonArray()) {
			for (JsonElement item : (JsonArray) value)
				if (item.isJsonObject())
					parent.addContent(jsonToElement(name, item.getAsJsonObject()));
				else if (!item.isJsonNull())
					parent.addContent(new Element(name).setText(item.getAsString()));
		} else if ("$".equals(name))
			parent.setText(value.getAsString());
		else
			parent.setAttribute(name, value.getAsString());
	}
}
