package ralleren.driver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs each test in a sandbox of its own, so it starts a new app process: the app keeps much of
 * its state in static fields, which a shared sandbox would carry from one test to the next.
 */
public class FreshAppRunner extends RobolectricTestRunner {
    /**
     * Holds one configuration per test method, so asking again for the same method returns the
     * same one.
     */
    private final Map<FrameworkMethod, InstrumentationConfiguration> configs = new HashMap<>();

    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration config = configs.get(method);
        if (config == null) {
            config = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("process." + configs.size()).build();
            configs.put(method, config);
        }
        return config;
    }
}
