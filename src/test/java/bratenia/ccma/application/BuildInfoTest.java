package bratenia.ccma.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.data.license.LicenseKey;
import bratenia.ccma.testing.TestSpectra;

import org.junit.jupiter.api.Test;

class BuildInfoTest
{
    @Test
    void readsTheShippedBuildFiles()
    {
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

    @Test
    void licenseKeyIsFourGroupsOfFourHexDigits()
    {
        assertEquals("00AB-0000-0000-0001", LicenseKey.parse("00ab-0000-0000-0001").toString());
        assertNull(LicenseKey.parse("0000-0000-0000"));
        assertNull(LicenseKey.parse("000G-0000-0000-0001"));
        assertNull(LicenseKey.parse(" 0000-0000-0000-0001"));
    }

    @Test
    void environmentReportComputesEveryLine()
    {
        TestSpectra.startFx();
        EnvironmentReport.printReport();
    }
}
