package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.qtpaddin.AbstractTestableObject;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.PropertyMeta;
import com.torlelin.image.agent.qtpaddin.ObjectID;
import com.torlelin.javascript.JavaScriptUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gson fills this from the page's element-from-point JSON. The parent chain runs outward from the
 * hit element, and child is set only in toMWebProxy.
 */
class MAutoLib$ElementFromPoint {

    private MAutoLib$ElementFromPoint parent;
    private MAutoLib$ElementFromPoint child;
    private Map<String, Object> descProps;
    private Map<String, Object> dynamicProps;
    private String micclass;
    private Map<String, Object> location;
    private long ID;

    public MWebProxy toMWebProxy(JavaScriptUtils jsContext,
                                 AbstractTestableObject testableContainer) {
        MAutoLib$ElementFromPoint element = this;
        // link children while walking up to the outermost element
        while (element.parent != null) {
            element.parent.child = element;
            element = element.parent;
        }
        MWebProxy proxy = null;
        AbstractTestableObject webContainer = testableContainer;
        // Walks from the outermost element inward, so each proxy contains the next. The returned
        // proxy belongs to the innermost element.
        do {
            Map<String, AbstractTestableObject.PropertyMeta> propsMeta = AbstractTestableObject
                    .getPropsMeta(this.micclass);
            Set<AbstractTestableObject.Property> props = new HashSet<>();
            // Converts this level's location in place before its entries are copied as properties.
            MAutoLib.addDevAndAbsLocation(element.location, jsContext);
            for (Map.Entry<String, Object> prop : element.dynamicProps.entrySet()) {
                AbstractTestableObject.Property newProp = new AbstractTestableObject.Property(prop.getKey(), prop.getValue(),
                        this.micclass);
                props.add(newProp);
            }
            for (Map.Entry<String, Object> prop : element.descProps.entrySet()) {
                AbstractTestableObject.Property newProp = new AbstractTestableObject.Property(prop.getKey(), prop.getValue(),
                        this.micclass);
                props.add(newProp);
            }
            for (Map.Entry<String, Object> prop : element.location.entrySet()) {
                AbstractTestableObject.Property newProp = new AbstractTestableObject.Property(prop.getKey(), prop.getValue(),
                        this.micclass);
                props.add(newProp);
            }

            Set<AbstractTestableObject.Property> descriptionProps = new HashSet<>();
            Set<AbstractTestableObject.Property> childProps = new HashSet<>();
            for (AbstractTestableObject.Property prop : props) {
                // Null values are dropped. A property without metadata, or with metadata not
                // marked forDescription, becomes a child property.
                if (prop.getValue() == null) {
                    continue;
                }
                if (!propsMeta.containsKey(prop.getName())
                        || !propsMeta.get(prop.getName()).forDescription) {
                    childProps.add(prop);
                } else {
                    descriptionProps.add(prop);
                }
            }
            proxy = new MWebProxy(descriptionProps, childProps, jsContext
                    .getDevice().getFullName(), (webContainer == null ? null
                    : webContainer.getObjectID()),
                    ObjectID.InitSource.FROM_POINT, this.ID);
            // each created proxy becomes the container of the next inner element
            webContainer = proxy;
            element = element.child;
        } while (element != null);
        return proxy;
    }

}
