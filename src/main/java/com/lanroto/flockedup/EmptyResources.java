/*
 * Final class that declares no members.
 */
package com.lanroto.flockedup;

public final class EmptyResources {
}
