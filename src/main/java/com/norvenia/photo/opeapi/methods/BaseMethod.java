package com.norvenia.photo.opeapi.methods;

/**
 * One method of a processing call: the effect's name and its parameters, written as the lines
 * that go inside its method element, e.g. "  <name>collage</name>\n  <params>template_name=t1;</params>\n".
 */
public abstract class BaseMethod {

    protected abstract String getTemplateParams();

    protected abstract String getEffectName();

    public String getXml() {
        return "  <name>" + getEffectName() + "</name>\n"
                + "  <params>" + getTemplateParams() + "</params>\n";
    }
}
