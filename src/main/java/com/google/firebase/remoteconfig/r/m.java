/*
 * Marker interface that adds no members to the protobuf lite message-or-builder contract.
 */
package com.google.firebase.remoteconfig.r;

import com.google.protobuf.MessageLiteOrBuilder;

public interface m extends MessageLiteOrBuilder {
}
