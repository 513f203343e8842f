/*
 * Builds an OpenFAST template registry from a templates XML source. The source is either a stream
 * passed by the caller or, by default, the first one found among three fallback locations. Each
 * loaded template is registered under its id read as an integer.
 */
package com.fenvetro.fast.openfast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.openfast.template.MessageTemplate;
import org.openfast.template.TemplateRegistry;
import org.openfast.template.loader.MessageTemplateLoader;
import org.openfast.template.loader.XMLMessageTemplateLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateStore {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateStore.class);

    private final TemplateRegistry templateRegistry;

    public TemplateStore() {
        InputStream file;
        // The lookup order is the working directory, then the module source path, then the
        // classpath root. Each fallback logs a warning.
        try {
            file = new FileInputStream("templates.xml");
            LOG.debug("Loading templates.xml");
        } catch (FileNotFoundException e) {
            try {
                file = new FileInputStream("fast-common/src/main/etc/templates.xml");
                LOG.warn("Loading fast-common/src/main/etc/templates.xml");
            } catch (FileNotFoundException ee) {
                file = getClass().getResourceAsStream("/templates.xml");
                // getResourceAsStream returns null when the resource is absent, so construction
                // fails only after all three lookups miss.
                if (file == null)
                    throw new IllegalStateException("Cannot load templates.xml");
                LOG.warn("Loading embedded templates");
            }
        }
        templateRegistry = load(file);
    }

    public TemplateStore(InputStream templateSource) {
        templateRegistry = load(templateSource);
    }

    private TemplateRegistry load(InputStream templateSource) {
        // OpenFAST
        MessageTemplateLoader templateLoader = new XMLMessageTemplateLoader();
        // The registry is taken from the same loader that parses the templates, so registration
        // goes into the loader's own registry.
        TemplateRegistry tr = templateLoader.getTemplateRegistry();
        MessageTemplate[] messageTemplates = templateLoader.load(templateSource);
        LOG.debug("Loaded {} templates", messageTemplates.length);
        for (MessageTemplate t : messageTemplates)
            tr.register(Integer.parseInt(t.getId()), t);
        // The guard skips the extra pass over the registry when debug logging is off.
        if (LOG.isDebugEnabled())
            for (MessageTemplate t : tr.getTemplates())
                LOG.debug("Registered template {} -> {}", tr.getId(t), t.getName());
        return tr;
    }

    public TemplateRegistry getTemplateRegistry() {
        return templateRegistry;
    }
}
