/*
 * Rewrites shorthand Android locators into xpath locators, adding native rules to the base ones.
 * correct first translates the input through toMutable. The base, id, class and tag rules rewrite
 * the shared mutable value in place. text and partial_text only check the prefix, so their xpath
 * is built afterwards from the translated value. In express image mode, each generated xpath ends
 * with the visibility suffix instead of a plain bracket.
 */
package com.torlelin.image.xpath;

import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.imagestudio.model.Zone;

import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;

public class AndroidLocatorCorrector extends BaseLocatorCorrector {

    public AndroidLocatorCorrector(LanguageProperties languageProperties) {
        super(languageProperties);
    }

    @Override
    public String correct(final String id, final String locatorValue, final boolean isExpressImage) {
        final MutableObject<String> mutableValue = toMutable(locatorValue);
        // Base rules run first, then id, class and tag, stopping at the first match. The id rule
        // is skipped when "legacy.id.identification" is "true".
        if (applyCorrection(id, mutableValue, isExpressImage) ||
                matchesNativeAttribute(id,
                        mutableValue,
                        "id=",
                        () -> !"true".equalsIgnoreCase(ImageStudioConfiguration.getInstance().getProperty(
                                "legacy.id.identification")),
                        isExpressImage) ||
                matchesNativeAttribute(id, mutableValue, "class=", null, isExpressImage) ||
                matchesNativeAttribute(id, mutableValue, "tag=", null, isExpressImage)) {
            return mutableValue.getValue();
        } else if (matchesAttribute(Zone.NATIVE, id, mutableValue, "text=")) {
            // matchesAttribute only tests the NATIVE zone and the case-insensitive prefix without
            // rewriting, so the value still starts with "text=" and textXpath strips it.
            return textXpath(mutableValue.getValue(), isExpressImage);
        } else if (matchesAttribute(Zone.NATIVE, id, mutableValue, "partial_text=")) {
            return partialTextXpath(mutableValue.getValue(), isExpressImage);
        }
        // No rule matched, so the untranslated input is returned.
        return locatorValue;
    }

    private String partialTextXpath(final String source, final boolean isExpressImage) {
        // The prefix matched ignoring case but has the same length, so the substring drops exactly
        // "partial_text=" and leaves the text to search for.
        String value = ImageStudioHelpers.generateConcatForXPath(source.substring("partial_text=".length()));
        String suffix = isExpressImage ? VISIBLE_SUFFIX : "]";
        return "xpath=//*[contains(@text," + value + ")"
                + suffix;
    }

    private String textXpath(final String source, final boolean isExpressImage) {
        String value = ImageStudioHelpers.generateConcatForXPath(source.substring("text=".length()));
        String suffix = isExpressImage ? VISIBLE_SUFFIX : "]";
        return "xpath=//*[@text=" + value + suffix;
    }

    /**
     * Gives false for non-NATIVE ids and leaves the value unchanged. A null extraCondition adds no
     * further check.
     */
    private boolean matchesNativeAttribute(final String id,
                                           final MutableObject<String> locatorValue,
                                           final String attribute,
                                           Supplier<Boolean> extraCondition,
                                           final boolean isExpressImage) {
        return correctAttribute(Zone.NATIVE, id, locatorValue, attribute, extraCondition, isExpressImage);
    }

}
