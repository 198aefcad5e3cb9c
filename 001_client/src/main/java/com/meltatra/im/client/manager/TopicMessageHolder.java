/*
 * Per-topic store of messages and their IDs as parallel vectors.
 */
package com.meltatra.im.client.manager;

import java.util.Vector;

final class TopicMessageHolder
{
    Vector topicMessages = new Vector(5);
    Vector topicMsgIDs = new Vector(5);
}
