/*
 * An empty class; an instance carries no data beyond its type.
 */
package com.dorrono.ecsdk.database.events;

public class ECDBDidChangeEvent {
}
