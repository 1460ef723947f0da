/*
 * Stand-in for the ad template SDK (com.adsdk), which is not served here: the ad's data that the
 * SDK hands to a template; nothing here reads it.
 */
package com.adsdk.model;

public class TemplateData {
}
