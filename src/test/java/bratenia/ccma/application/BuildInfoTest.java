/*
 * Checks the build details BuildInfo reports from the resources on the test class path,
 * BuildInfo's results when its buildDetails.xml resource is hidden, LicenseKey parsing, and that
 * the environment report runs once the FX toolkit is started.
 */
package bratenia.ccma.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.data.license.LicenseKey;
import bratenia.ccma.testing.TestSpectra;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

class BuildInfoTest
{
    @Test
    void readsTheShippedBuildFiles()
    {
        // The expected labels and keys are tied to the build details on the test class path, so
        // those details and these assertions change together.
        assertTrue(BuildInfo.getBuildNumber() > 0);
        assertNotEquals(Messages.buildUnknownBuildDate$, BuildInfo.getBuildDate());
        assertNotEquals(Messages.buildUnknownBuildTime$, BuildInfo.getBuildTime());
        assertEquals(BuildInfo.BuildType.MILESTONE, BuildInfo.getBuildType());
        assertEquals("OddjobM1", BuildInfo.getVersionLabel());
        assertEquals("Oddjob", BuildInfo.getCodenameLabel(true));
        assertEquals("1.0", BuildInfo.getMarketingNumberText(true));
        assertEquals("Bratenia Profiler OddjobM1", BuildInfo.getFullDescription());
        assertEquals(LicenseKey.parse("0000-0000-0000-0001"), BuildInfo.getLicenseKey());
        assertEquals(1, BuildInfo.getDatabaseKey());
        assertFalse(BuildInfo.isBundledJvm());
    }

    /** BuildInfo loaded again where the build details cannot be found. */
    @Test
    void labelsWithoutBuildDetailsAreNull() throws Exception
    {
        ClassLoader parent = BuildInfo.class.getClassLoader();
        // A child loader that defines every class whose name begins with BuildInfo's name itself
        // from the parent's bytes, so BuildInfo's static initialisation runs again apart from the
        // copy already loaded, while all other classes come from the parent.
        Class<?> info = new ClassLoader(parent)
        {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if (!name.startsWith(BuildInfo.class.getName()))
                    return super.loadClass(name, resolve);
                // Returns a class this loader already defined, because defining the same name
                // twice fails.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null)
                    return loaded;
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class"))
                {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                }
                catch (IOException e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public URL getResource(String name)
            {
                // Only this one resource name is hidden; all other lookups go to the parent as
                // usual.
                return name.equals("buildDetails.xml") ? null : super.getResource(name);
            }
        }.loadClass(BuildInfo.class.getName());
        // Reflection is needed because the reloaded class is a different type from the BuildInfo
        // this test is compiled against.
        assertNull(info.getMethod("getBuildType").invoke(null));
        assertNull(info.getMethod("getVersionLabel").invoke(null));
        assertNull(info.getMethod("getCodenameLabel", boolean.class).invoke(null, false));
        // Only completion is checked: an exception inside arrives wrapped in
        // InvocationTargetException and fails the test.
        info.getMethod("getFullDescription").invoke(null);
    }

    @Test
    void licenseKeyIsFourGroupsOfFourHexDigits()
    {
        // Lower-case hex is accepted and printed upper-case; three groups, a non-hex digit or a
        // leading space each give null.
        assertEquals("00AB-0000-0000-0001", LicenseKey.parse("00ab-0000-0000-0001").toString());
        assertNull(LicenseKey.parse("0000-0000-0000"));
        assertNull(LicenseKey.parse("000G-0000-0000-0001"));
        assertNull(LicenseKey.parse(" 0000-0000-0000-0001"));
    }

    @Test
    void environmentReportComputesEveryLine()
    {
        // The toolkit is started before the report; the test passes when printReport returns
        // without throwing.
        TestSpectra.startFx();
        EnvironmentReport.printReport();
    }
}
