// Stand-in for the shared base of the TechsCode plug-ins (closed, no registry serves it): a stored
// reference that resolves to its object while that object still exists.
package me.TechsCode.base.storage;

import java.util.Optional;

@FunctionalInterface
public interface Stored<T> {
    Optional<T> get();
}
