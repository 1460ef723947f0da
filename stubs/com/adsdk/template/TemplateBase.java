/*
 * Stand-in for the ad template SDK (com.adsdk), which is not served here: the base class through
 * which that SDK asks a template class for the layout of an ad type.
 */
package com.adsdk.template;

import com.adsdk.model.TemplateData;

public abstract class TemplateBase {
    public abstract String getTemplate(TemplateData templateData, int mode, int type);
}
