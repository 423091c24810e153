/*
 * Contract for anything that renders itself as HTML and accepts a title.
 */
package com.pv.scrapi.mpbsereaderapi.html;

public interface HtmlDocument {
    public String toHtml();
    public void setTitle(String title);
}
