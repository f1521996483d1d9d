/*
 * An interface with no members, so implementing it adds no methods.
 */
package net.brileria.passmobile.net;

public interface INetHandler {
}
