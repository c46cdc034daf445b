/*
 * The kinds of element that checkZoneAndElement can report for a zone.
 */
package com.torlelin.image.agent;

public enum ElementType2
{
    ELEMENT,
    COMPOSE,
    OCR,
    NATIVE,
    COMPLEX,
    WEB;
}
