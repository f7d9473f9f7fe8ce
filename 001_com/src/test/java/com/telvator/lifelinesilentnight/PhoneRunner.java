/*
 * Supplies the JUnit runner for the phone-app tests by rebuilding Robolectric's default injector
 * with a ClassInstrumentor subclass bound in place of the stock one.
 */
package com.telvator.lifelinesilentnight;

import org.junit.runners.model.InitializationError;
import org.objectweb.asm.tree.MethodNode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.MutableClass;

/**
 * Robolectric's runner, but an instrumented method's private copy drops its annotations: Otto
 * refuses a private @Subscribe method.
 */
public class PhoneRunner extends RobolectricTestRunner {
    public PhoneRunner(Class<?> testClass) throws InitializationError {
        super(testClass, defaultInjector().bind(ClassInstrumentor.class, new ClassInstrumentor() {
            @Override
            protected void instrumentNormalMethod(MutableClass mutableClass, MethodNode method) {
                super.instrumentNormalMethod(mutableClass, method);
                // This runs after the default instrumentation of the method, so it clears the node
                // that step leaves behind. Only runtime-visible annotations are removed.
                method.visibleAnnotations = null;
            }
        }).build());
    }
}
