package com.sun.im.gateway.http.servlet;

import com.sun.im.gateway.http.AbstractContentHandler;
import com.sun.im.gateway.http.HTTPBindSession;
import com.sun.im.gateway.http.util.GatewayLog;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * HTTP content handler.
 */

public class ServletContentHandler extends AbstractContentHandler {
    
    // the servlet response to write content to
    private  HttpServletResponse resp   = null;
    // helper variable to store content.
    private  StringBuffer buffer        = null;
    
    /**
     * One handler per request. The buffer collects content until done writes it.
     */
    public ServletContentHandler(HttpServletResponse resp) {
        this.resp = resp;
        buffer = new StringBuffer();
    }
    
    // returns the content to be sent to the client
    public String getContent() {
        return buffer.toString();
    }
    
    // sets the buffer with content
    public void setContent(String content) {
        this.buffer.setLength(0);
        this.buffer.append(content);
    }
    
    // appends the content to the existing content
    public void appendContent(String content) {
        this.buffer.append(content);        
    }
    
    // completes the content sending. A continueation (non blocking request)
    // implementation would choose to dispose off a plug or return values here,
    // as may be approporiate to the implementation
    public void done() throws IllegalStateException {
        // write out the content to the requestor
        if (isFlushed()) {
            // done completes only once per handler. The flag is set only after a successful write,
            // so a call after an IOException is not refused.
            throw new IllegalStateException("done already invoked");
        }
        enqueueResponse();
        HTTPBindSession session = getSession();
        String contentType = "";
        if (null != session) {
            contentType = session.getContentType();
        } else {
            // this should be the content type for all error messages.
            contentType = "text/xml; charset=utf-8";
        }
        // Must come before the length calculation, which encodes with the charset that this
        // content type sets.
        resp.setContentType(contentType);
        String content = generateResponse();
        // Content-Length counts encoded bytes, not characters. "é" is one char but two bytes in
        // UTF-8.
        resp.setContentLength(content.getBytes(java.nio.charset.Charset.forName(resp.getCharacterEncoding())).length);
        try {
            Writer out = resp.getWriter();
            out.write(content);
            setFlushed(true);
        } catch (IOException ioEx) {
            // The failure is logged at debug and error level and is not passed to the caller.
            GatewayLog.debug("Exception sending response to client",
                             ioEx);
            GatewayLog.error(new StringBuffer()
                             .append("Exception sending response to client")
                             .append(ioEx).toString());            
        }
    }
    
    // clear the content if it has been set by a previous call to 
    // setContent().
    public void clearContent() {
        buffer.setLength(0);
    }

    private static final String     UTF_8                  =       "UTF-8";   
}
