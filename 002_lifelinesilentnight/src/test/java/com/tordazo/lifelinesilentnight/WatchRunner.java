package com.tordazo.lifelinesilentnight;

import org.junit.runners.model.InitializationError;
import org.objectweb.asm.tree.MethodNode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.MutableClass;

/**
 * Robolectric's runner. Instrumenting a class keeps each method's body in a private copy that
 * also keeps its annotations, and Otto refuses a private @Subscribe method; here only the public
 * method keeps them.
 */
public class WatchRunner extends RobolectricTestRunner {
    public WatchRunner(Class<?> testClass) throws InitializationError {
        super(testClass, defaultInjector().bind(ClassInstrumentor.class, new ClassInstrumentor() {
            @Override
            protected void instrumentNormalMethod(MutableClass mutableClass, MethodNode method) {
                super.instrumentNormalMethod(mutableClass, method);
                method.visibleAnnotations = null;
            }
        }).build());
    }
}
