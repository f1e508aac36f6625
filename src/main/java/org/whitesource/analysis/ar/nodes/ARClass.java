/*
 * Models a class as a type whose constructors are found among its nested children rather than
 * stored apart.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;
import java.util.stream.Collectors;

/** A class, whose nested methods may include its constructors. */
public final class ARClass extends ARType {

    public ARClass(ARType parent, String name) {
        super(parent, name);
    }

    public final List<ARMethod> getConstructors() {
        // Scans direct children only, in the order they were added, and gives an empty list when
        // none is a constructor.
        return children.stream()
                .filter(child -> child instanceof ARMethod && ((ARMethod) child).isConstructor())
                .map(child -> (ARMethod) child)
                .collect(Collectors.toList());
    }
}
