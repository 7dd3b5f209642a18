/*
 * Marker interface that adds no members to the protobuf lite message-or-builder contract.
 */
package proto.model;

import com.google.protobuf.MessageLiteOrBuilder;

public interface RecordMessageOrBuilder extends MessageLiteOrBuilder {
}
