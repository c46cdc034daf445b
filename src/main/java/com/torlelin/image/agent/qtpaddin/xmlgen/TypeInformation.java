package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of the add-in environment file that EnvironmentBuilder writes: the package, the add-in
 * and one ClassInfo per test object class.
 */
@XmlRootElement(name = "TypeInformation")
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeInformation {

	@XmlAttribute(name = "PackageName")
	public String packageName;

	@XmlAttribute(name = "AddinName")
	public String addinName;

	@XmlElement(name = "ClassInfo")
	public List<ClassInfo> classInfo;
}
