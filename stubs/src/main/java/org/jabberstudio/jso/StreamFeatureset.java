/*
 * Stand-in for org.jabberstudio.jso.StreamFeatureset of the JSO stream library (not served by
 * any registry): the <stream:features/> a receiving entity sends after its stream header.
 */
package org.jabberstudio.jso;

public class StreamFeatureset extends StreamElement {

    public StreamFeatureset(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }
}
