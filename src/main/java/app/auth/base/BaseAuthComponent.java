/*
 * Abstract base class; its public constructor ignores the argument and delegates to the private
 * no-argument constructor.
 */
package app.auth.base;

import a1.g_2;

import h1.b0_2;
import h1.c1_2;

public abstract class BaseAuthComponent extends c1_2 implements b0_2 {
    private BaseAuthComponent() {
    }

    public BaseAuthComponent(g_2 marker) {
        this();
    }
}
