package imagestudio.scriptbuilder.qtp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One description property of an object in an exported QTP object repository.
 */
public class RepositoryProperty {
	private final String name;
	private final boolean hidden;
	private final boolean readOnly;
	private final String type;
	private final String value;

	public RepositoryProperty(String name, boolean hidden, boolean readOnly, String type, String value) {
		this.name = name;
		this.hidden = hidden;
		this.readOnly = readOnly;
		this.type = type;
		this.value = value;
	}

	/**
	 * &lt;qtpRep:Property Name Hidden ReadOnly Type&gt;&lt;qtpRep:Value&gt;value&lt;/qtpRep:Value&gt;&lt;/qtpRep:Property&gt;
	 */
	public Element toElement(Document doc) {
		Element property = doc.createElement("qtpRep:Property");
		property.setAttribute("Name", name);
		property.setAttribute("Hidden", hidden ? "1" : "0");
		property.setAttribute("ReadOnly", readOnly ? "1" : "0");
		property.setAttribute("Type", type);
		Element valueElement = doc.createElement("qtpRep:Value");
		valueElement.setAttribute("RegularExpression", "0");
		valueElement.setTextContent(value == null ? "" : value);
		property.appendChild(valueElement);
		return property;
	}
}
