package com.fenvetro.fast.client.openfast;

import com.fenvetro.fast.openfast.TemplateStore;

import org.openfast.GroupValue;
import org.openfast.template.TemplateRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one template store shared by every instance through a static field.
 */
class MessageDecomposer {
    private static final Logger LOG = LoggerFactory.getLogger(MessageDecomposer.class);

    private static final TemplateStore templateStore = new TemplateStore();

    private String getOptionalString(GroupValue g, String fieldName) {
        // the field may be absent from this group, so check before reading it
        if (g.getGroup().hasField(fieldName)) {
            if (g.isDefined(fieldName))
                return g.getString(fieldName);
        }
        return null;
    }

    private Integer getOptionalInt(GroupValue g, String fieldName) {
        // the field may be absent from this group, so check before reading it
        if (g.getGroup().hasField(fieldName)) {
            if (g.isDefined(fieldName))
                return g.getInt(fieldName);
        }
        return null;
    }

    /**
     * Returns NaN rather than null when the field is absent or undefined, so callers must test
     * with Double.isNaN.
     */
    private double getOptionalDouble(GroupValue g, String fieldName) {
        // the field may be absent from this group, so check before reading it
        if (g.getGroup().hasField(fieldName)) {
            if (g.isDefined(fieldName))
                return g.getDouble(fieldName);
        }
        return Double.NaN;
    }

    public TemplateRegistry getTemplateRegistry() {
        return templateStore.getTemplateRegistry();
    }
}
