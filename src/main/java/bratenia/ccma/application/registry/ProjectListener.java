/*
 * Notified by ProjectRegistry when a program starts or stops.
 */
package bratenia.ccma.application.registry;

import bratenia.ccma.application.AppType;

public interface ProjectListener
{
    void applicationStarted(AppType type);

    void applicationStopped(AppType type);
}
