package com.torlelin.image.xpath;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XPathBuilderTest {

	@Test
	public void joinsAttributeToTheLastPredicate() {
		assertEquals("//a[1]/b[@x='y' and @class='Button']",
				XPathBuilder.addAttributes("//a[1]/b[@x='y']", new String[] { "class=Button" }));
	}

	@Test
	public void opensPredicateOnWildcardOrSelfStep() {
		assertEquals("//*[@class='Button']", XPathBuilder.addAttributes("//*", new String[] { "class=Button" }));
		assertEquals("//b/self::*[@class='Button']", XPathBuilder.addAttributes("//b", new String[] { "class=Button" }));
	}

	@Test
	public void attributeAlreadyInPredicateIsNotRepeated() {
		assertEquals("//b[@class='Text']", XPathBuilder.addAttributes("//b[@class='Text']", new String[] { "class=Button" }));
	}
}
