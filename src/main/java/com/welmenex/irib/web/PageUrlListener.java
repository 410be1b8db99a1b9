/*
 * Callback the web fragment uses to report each page address to its host.
 */
package com.welmenex.irib.web;

interface PageUrlListener {
    void showAddress(String url);
}
