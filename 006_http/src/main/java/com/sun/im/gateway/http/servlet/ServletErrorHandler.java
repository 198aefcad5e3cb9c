package com.sun.im.gateway.http.servlet;

import com.sun.im.gateway.http.AbstractErrorHandler;
import com.sun.im.gateway.http.HTTPBindSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Sends HTTP binding error and termination messages to the client.
 */

public class ServletErrorHandler extends AbstractErrorHandler {
    
    // the response to use for sending error/termination messages
    private HttpServletResponse response    =    null;
    
    /**
     * The response can be replaced later through setResponse. sendErrorMessage writes to whichever
     * response it is passed.
     */
    public ServletErrorHandler(HttpServletResponse response) {
        this.response = response;
    }
        
    // sends an error or termination message to the client, optionally
    // asking for the connection to be closed.
    protected void sendErrorMessage(String type, int id, String condition, 
                                HttpServletResponse response,
                                boolean closeConn) throws IOException {
        
        // set the response status 
        response.setStatus(id);
        // set the connection close header
        if (closeConn) {
            // Only terminate messages ask the client to close the connection; plain errors keep it
            // open.
            response.setHeader("Connection", "close");
        }
        // get the response writer
        PrintWriter out = response.getWriter();
        // generate the error message
        String error = generateError(type, id, condition);
        // enqueue the message onto the session -
        // if a session exists
        HTTPBindSession session = getSession();
        if (null != session) {
            // With a session, a rid must already be recorded. The error is also enqueued on the
            // session under that rid and key.
            assert (-1 != getRid());
            session.enqueueResponse("", error,
                        "", getRid(), getKey());
            response.setContentType(session.getContentType());
        } else {
            response.setContentType("text/xml; charset=utf-8");
        }
        // Counts characters. This equals the byte count only while the error text is single-byte
        // in the response encoding.
        int len = (null != error ? error.length() : 0);
        response.setContentLength(len);
        // The writer is closed even with no error text, which commits an empty body of length 0.
        if (null != error) {
            out.write(error);
        }
        // terminate the connection. This closes the client writer for the 
        // spefified response.
        out.close();
    }
    
    // sends a termination message and closes the client connection.
    protected void terminateConnectionImpl() throws IOException {
        // Termination uses type "terminate" and asks for the connection to close. sendErrorImpl
        // uses type "error" and keeps the connection open.
        sendErrorMessage("terminate", getId(), getCondition(), 
        getResponse(), true);
    }

    // send an error message to the client.
    protected void sendErrorImpl() throws IOException {
        sendErrorMessage("error", getId(), getCondition(),
                getResponse(), false);
    }

    // returns the servlet response
    public HttpServletResponse getResponse() {
        return response;
    }
    
    // sets the latest servlet response
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }
}
