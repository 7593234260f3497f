/*
 * The immutable identity of a library compound: equality and hashing use the uuid and version
 * only, so two instances that differ just in name count as the same key.
 */
package bratenia.ccma.core.model.profile.compound;

import java.util.Objects;
import java.util.UUID;

/**
 * A library compound: its id, the version of its library entry and its name.
 */
public final class Compound
{
    private final UUID uuid;
    private final long version;
    private final String name;

    public Compound(UUID uuid, long version, String name)
    {
        this.uuid = uuid;
        this.version = version;
        this.name = name;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public long getVersion()
    {
        return version;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        // The same uuid with a different version counts as a different compound; the name is
        // ignored.
        return o instanceof Compound && ((Compound) o).uuid.equals(uuid) && ((Compound) o).version == version;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uuid, version);
    }

    @Override
    public String toString()
    {
        // Gives the name, so a compound shows by its name wherever it is turned into text.
        return name;
    }
}
