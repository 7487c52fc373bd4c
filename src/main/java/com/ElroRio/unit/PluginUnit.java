/*
 * Abstract subtype of BaseUnit for plugin units that adds no members of its own.
 */
package com.ElroRio.unit;

public abstract class PluginUnit extends BaseUnit {
}
