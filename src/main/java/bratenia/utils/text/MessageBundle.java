/*
 * Reads a class's .properties resource as UTF-8 and writes each value into the matching public
 * static field whose name ends in '$', failing when a key has no value; the remaining helpers
 * format text with the root locale and pick the singular or plural part of a two-form message.
 */
package bratenia.utils.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Fills a message class's {@code public static String name$} fields from the .properties file of
 * the same name beside it (key: the field name without the '$'). A value may hold a singular and
 * a plural form separated by "||".
 */
public final class MessageBundle
{
    private MessageBundle()
    {
    }

    public static void load(Class<?> bundle)
    {
        Properties values = new Properties();
        // The resource name is resolved relative to the bundle class's package; when it is absent,
        // in is null and building the reader fails with an exception that does not reach the
        // IOException handler.
        try (InputStream in = bundle.getResourceAsStream(bundle.getSimpleName() + ".properties");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            values.load(reader);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        // getFields lists public fields only, inherited ones included, so non-public fields are
        // never filled; the static check skips instance fields.
        for (Field field : bundle.getFields())
        {
            String name = field.getName();
            if (Modifier.isStatic(field.getModifiers()) && name.endsWith("$"))
            {
                // A field named fooBar$ reads the key fooBar.
                String key = name.substring(0, name.length() - 1);
                String value = values.getProperty(key);
                if (value == null)
                    throw new IllegalStateException("no message " + key + " for " + bundle.getName());
                try
                {
                    // The null target works because the field is static.
                    field.set(null, value);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static String printf(String format, Object... args)
    {
        return String.format(Locale.ROOT, format, args);
    }

    public static String singular(String message)
    {
        // With "file||files", singular gives "file"; a message without "||" is returned whole.
        int bar = message.indexOf("||");
        return bar < 0 ? message : message.substring(0, bar);
    }

    public static String plural(String message)
    {
        int bar = message.indexOf("||");
        // bar + 2 skips both bar characters, so "file||files" gives "files"; only the first "||"
        // splits, and any later one stays in the plural part.
        return bar < 0 ? message : message.substring(bar + 2);
    }

    public static String pluralize(String message, boolean plural)
    {
        return plural ? plural(message) : singular(message);
    }
}
