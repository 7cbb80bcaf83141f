/*
 * Factory narrowed to ModuleLookup results, with no members of its own.
 */
package app.factory;

import app.lookup.ModuleLookup;

public interface ItemFactory extends Factory<ModuleLookup> {
}
