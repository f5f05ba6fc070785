package unnamed;

/**
 * A table of field settings sent by the server, which the settings apply (AlertPushHandler). No
 * message of the stream carries one yet.
 */
public class FieldTableResponse {
}
