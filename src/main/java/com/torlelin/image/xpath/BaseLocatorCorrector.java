package com.torlelin.image.xpath;

import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.utils.Funcs;

import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;

public class BaseLocatorCorrector implements LocatorCorrector {

    /**
     * Closes the predicate so it also requires hidden to be false or absent and onScreen to be
     * true. It replaces the plain "]" for express images.
     */
    protected static final String VISIBLE_SUFFIX = " and " + "(@hidden='false' or not(@hidden)) and " + "@onScreen='true']";
    private LanguageProperties languageProperties;

    public BaseLocatorCorrector(LanguageProperties languageProperties) {
        this.languageProperties = languageProperties;
    }

    @Override
    public String correct(final String id, final String locatorValue, final boolean isExpressImage) {
        final MutableObject<String> mutableValue = toMutable(locatorValue);
        // When no rule applies, the caller gets the original untranslated string back.
        return applyCorrection(id, mutableValue, isExpressImage) ? mutableValue.getValue() : locatorValue;
    }

    protected boolean applyCorrection(final String id, final MutableObject<String> locatorValue, final boolean isExpressImage) {
        // A null value, or one already prefixed, counts as handled and stays as it is. A leading
        // "/" marks a raw XPath, which only gets the prefix.
        if (locatorValue.getValue() == null || locatorValue.getValue().startsWith("xpath=")) {
            return true;
        } else if (locatorValue.getValue().startsWith("/")) {
            locatorValue.setValue("xpath=" + locatorValue.getValue());
            return true;
        }
        // Keeps the text up to and including the first "=". With no "=", indexOf gives -1, so fst
        // is empty and none of the checks below match.
        final int indexOfFirstSign = locatorValue.getValue().indexOf("=") + 1;
        final String fst = locatorValue.getValue().substring(0, indexOfFirstSign);
        if (fst.equals("hint=") || fst.equals("contentDescription=") || fst.equals("error=")) {
            return rewriteAsXpath(locatorValue, fst, null, isExpressImage);
        }
        return needsWebCorrection(id, locatorValue);
    }

    private boolean needsWebCorrection(final String id, final MutableObject<String> locatorValue) {
        // Only web zone ids qualify. The attributes are tried in order, and the first match stops
        // the chain.
        return Zone.WEB.is(id) && (
                matchesWebAttribute(id, locatorValue, "alt=")
                        || matchesWebAttribute(id, locatorValue, "placeholder=")
                        || matchesWebAttribute(id, locatorValue, "type=")
                        || matchesWebAttribute(id, locatorValue, "nodename="));
    }

    private boolean matchesWebAttribute(final String id, final MutableObject<String> locatorValue, final String attribute) {
        // Web rewrites always pass true, so they always carry VISIBLE_SUFFIX whatever flag the
        // caller gave.
        return correctAttribute(Zone.WEB, id, locatorValue, attribute, null, true);
    }

    protected boolean correctAttribute(Zone platform,
                                       final String id,
                                       final MutableObject<String> locatorValue,
                                       final String attribute,
                                       Supplier<Boolean> condition,
                                       final boolean isExpressImage) {
        return platform.is(id) && rewriteAsXpath(locatorValue, attribute, condition, isExpressImage);
    }

    private boolean rewriteAsXpath(final MutableObject<String> locatorValue, final String attribute, Supplier<Boolean> condition, final boolean isExpressImage) {
        if (valueMatches(locatorValue, attribute) && (condition == null || condition.get())) {
            locatorValue.setValue("xpath=//*[@" + attribute + ImageStudioHelpers.generateConcatForXPath(locatorValue.getValue().substring(attribute.length()))
                    + (isExpressImage ? VISIBLE_SUFFIX : "]"));
            return true;
        }
        return false;
    }

    /**
     * Runs the same test as correctAttribute but leaves the holder unchanged.
     */
    protected boolean matchesAttribute(Zone platform, final String id, final MutableObject<String> locatorValue, final String attribute) {
        return platform.is(id) && valueMatches(locatorValue, attribute);
    }

    private boolean valueMatches(final MutableObject<String> locatorValue, final String attribute) {
        return locatorValue.getValue() != null &&
                Funcs.startsWithIgnoreCase(locatorValue.getValue(), attribute.toLowerCase());
    }

    protected MutableObject<String> toMutable(final String locatorValue) {
        return new MutableObject<>(getLanguageProperties().translate(locatorValue));
    }

    private LanguageProperties getLanguageProperties() {
        // Stores the result of Funcs.getOrSupply back in the field, so a null given at
        // construction can be replaced on first use.
        return languageProperties = Funcs.getOrSupply(languageProperties, LanguageProperties::new);
    }

}
