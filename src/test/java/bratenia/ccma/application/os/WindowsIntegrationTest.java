/*
 * Checks the Windows application title for each AppType, that DDE passes executed lines to its
 * listeners except while suspended, and that CommandParser accepts the two activate forms but
 * returns null for other input, with the parsed command reaching the registry only while the
 * Profiler is started.
 */
package bratenia.ccma.application.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.basic.DefaultCommand;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.os.windows.DDE;
import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.utils.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class WindowsIntegrationTest
{
    @Test
    void appTitleNamesTheProgramsWithTheirOwnWindows()
    {
        // Indexed by AppType ordinal, so one entry per constant in declaration order is required;
        // null means the plain suite title with no qualifier.
        String[] expected = { "Profiler", "Customizer", "Simulator", "Libman", "Libman", "Processor", null, null, null };
        for (AppType type : AppType.values())
        {
            String qualifier = expected[type.ordinal()];
            assertEquals(qualifier == null ? "Bratenia.NMRSuite" : "Bratenia.NMRSuite." + qualifier, WindowsUtils.getAppTitle(type));
        }
        assertEquals("Bratenia.NMRSuite", WindowsUtils.getAppTitle(null));
    }

    @Test
    void ddeForwardsLinesUnlessSuspended() throws InterruptedException
    {
        List<String> heard = new CopyOnWriteArrayList<>();
        DDE.addListener(heard::add);
        DDE.execute("[activate()]");
        DDE.setSuspended(true);
        DDE.execute("dropped");
        // After this 2.5 s pause the test expects "again" to be heard while "dropped" stays lost.
        Thread.sleep(2500);
        DDE.execute("again");
        assertEquals(List.of("[activate()]", "again"), heard);
    }

    @Test
    void enablingDdeForwardsLines()
    {
        List<String> heard = new CopyOnWriteArrayList<>();
        DDE.addListener(heard::add);
        WindowsUtils.setDdeEnabled(true);
        DDE.execute("heard");
        assertEquals(List.of("heard"), heard);
    }

    @Test
    void parserNamesTheCommandsOfGoodLinesOnly()
    {
        List<Command> commands = CommandParser.parse("[activate()] [ACTIVATE( )]");
        assertEquals(2, commands.size());
        assertTrue(commands.get(0) instanceof DefaultCommand);
        // A line with arguments, a missing bracket, trailing text or no brackets gives null
        // instead of a partial list.
        assertNull(CommandParser.parse("[open(\"a.cnx\")]"));
        assertNull(CommandParser.parse("[activate()"));
        assertNull(CommandParser.parse("[activate()] x"));
        assertNull(CommandParser.parse("activate"));

        List<bratenia.utils.commands.Command> submitted = new ArrayList<>();
        // Executed before the Profiler is registered, this call is expected to reach no one; only
        // the second execute, made while it is started, lands in submitted.
        commands.get(0).execute();
        ProjectRegistry.getInstance().started(AppType.PROFILER, submitted::add);
        commands.get(0).execute();
        ProjectRegistry.getInstance().stopped(AppType.PROFILER);
        assertEquals(1, submitted.size());
        // The command handed on reports isFxThread as true.
        assertTrue(submitted.get(0).isFxThread());
    }

    @Test
    void initializeRefusesOtherSystems()
    {
        // Skipped on Windows, since only other systems are expected to refuse initialization.
        assumeFalse(OsUtils.isWindows());
        assertThrows(IllegalStateException.class, WindowsUtils::initialize);
    }
}
