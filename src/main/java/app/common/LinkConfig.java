package app.common;

/**
 * The link options that a host app hands to MepClient.setupDomain; the account keeps them for
 * the next link.
 */
public class LinkConfig {
}
