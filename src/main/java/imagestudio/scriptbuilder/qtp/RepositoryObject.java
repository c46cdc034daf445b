package imagestudio.scriptbuilder.qtp;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One test object of an exported QTP object repository: its class, name, description properties
 * and child objects.
 */
public class RepositoryObject {
	private final String className;
	private final String name;
	private final List<RepositoryObject> children;
	private final RepositoryProperty[] properties;

	/**
	 * @param children the child objects, or null for none
	 */
	public RepositoryObject(String className, String name, List<RepositoryObject> children,
			RepositoryProperty[] properties) {
		this.className = className;
		this.name = name;
		this.children = children;
		this.properties = properties;
	}

	/**
	 * &lt;qtpRep:Object Class Name&gt; with its &lt;qtpRep:Properties&gt; and, when it has
	 * children, &lt;qtpRep:ChildObjects&gt;.
	 */
	public Element toElement(Document doc) {
		Element object = doc.createElement("qtpRep:Object");
		object.setAttribute("Class", className);
		object.setAttribute("Name", name);
		Element props = doc.createElement("qtpRep:Properties");
		if (properties != null) {
			for (RepositoryProperty property : properties) {
				props.appendChild(property.toElement(doc));
			}
		}
		object.appendChild(props);
		if (children != null && !children.isEmpty()) {
			Element childObjects = doc.createElement("qtpRep:ChildObjects");
			for (RepositoryObject child : children) {
				childObjects.appendChild(child.toElement(doc));
			}
			object.appendChild(childObjects);
		}
		return object;
	}
}
