package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The icon of a class in the add-in environment file: a file and the index of the icon in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IconInfo {

	@XmlAttribute(name = "IconFile")
	public String iconFile;

	@XmlAttribute(name = "IconIndex")
	public BigInteger iconIndex;
}
