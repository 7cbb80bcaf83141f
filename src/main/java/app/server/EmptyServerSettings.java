/*
 * Implements ServerConfigBase and adds no members of its own.
 */
package app.server;

import app.ServerConfigBase;

public class EmptyServerSettings implements ServerConfigBase {

}
