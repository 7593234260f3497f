package bratenia.ccma.application;

import bratenia.ccma.core.data.license.LicenseKey;
import bratenia.utils.io.EncodedInputStream;
import bratenia.utils.io.XmlHandler;
import bratenia.utils.OsUtils;
import bratenia.utils.StringUtils;
import bratenia.utils.logging.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Provides access to details from the build.  This class loads a build information file (buildDetails.xml),
 * which is packaged with the distribution jars and readily accessible.
 *
 */
public final class BuildInfo
{
	/**
	 * Describes the type of build
	 */
	public  enum BuildType
	{
		/**
		 * Designates a build as a milestone.
		 */
		MILESTONE("M"),

		/**
		 * Designates a build as a release candidate.
		 */
		RELEASE_CANDIDATE("RC");

		/**
		 * The short version of the string, typically used in version numbers.
		 */
		final String shortName;

		/**
		 * Construct an instance.
		 *
		 * @param name The short name of the build type.
		 */
		private BuildType(final String name)
		{
			this.shortName = name;
		}

		/**
		 * Return the short name of the build type.
		 */
		public String getShortName()
		{
			return shortName;
		}

		/**
		 * Returns the long form name of the build type (if different than short name).
		 */
		public String getLongName()
		{
			return longName;
		}

		/**
		 * Return the BuildType enum value that corresponds to the given string.  Returns null if
		 * the string does not match a target type.
		 */
		public static BuildType fromString(final String value)
		{
			if (value != null)
			{
				for (final BuildType type : values())
				{
					// The input is trimmed before the case-insensitive compare, so surrounding
					// whitespace in the file is ignored.
					if (type.getLongName().equalsIgnoreCase(value.trim()))
					{
						return type;
					}
				}
			}

			// Null input or an unknown name gives null, which later fails
			// BuildDetailsHandler.isValid.
			return null;
		}

		/**
		 * longName is the constant's own name, so fromString matches "MILESTONE" or
		 * "release_candidate" in any case, but not the short forms "M" or "RC".
		 */
		private final String longName = this.name();
	}

	/**
	 * The time (in milliseconds from the epoch) for when the build was created. A value less than zero
	 * indicates that the build number information has not yet been loaded.
	 */
	private static long buildNumber = -1;

	/**
	 * The type of build (milestone versus release candidate).  A value of null indicates that
	 * the build details have not yet been loaded.
	 */
	private static BuildType buildType = null;

	/**
	 * The incrementing integer for that particular type of build.  For example, if the build
	 * type is RELEASE_CANDIDATE then number would indicate which release candidate (1, 2, 3, etc.)
	 */
	private static int targetNumber = 0;

	/** The floating point marketing number. */
	private static double marketingNumber = 0.0;

	/** The identifying name for the build. */
	private static String codename = null;

	/** The key used to validate locked licenses. */
	private static LicenseKey licenseKey = null;

	/** The key used to identify the path to the compound databases that match this app. */
	private static int databaseKey = 0;

	/** Cached lookup value for the architecture key. */
	private static String architectureKey = null;

	/**
	 * Not meant to be instantiated.
	 */
	private BuildInfo()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Make sure the build number and details are loaded. If not, load them.
	 */
	static boolean ensureLoaded()
	{
		// codename is only assigned after a fully valid details parse, so a failed load leaves it
		// null and every accessor tries again on its next call.
		if (codename == null)
		{
			// Short-circuit: if the build number cannot be read, the details file is not parsed at
			// all.
			return loadBuildNumber() && loadBuildDetails();
		}
		else
		{
			return true;
		}
	}

	/**
	 * Return whether app is using bundled JVM/JRE.
	 */
	public static boolean isBundledJvm()
	{
		final String myJavaHome = System.getProperty("java.home");

		/*
			When using a bundled Java, the java.home path lives underneath the app directory.
			On macOS one level is stripped off the app directory path before comparing.
		 */

		Path appDir = AppPaths.getAppDir();
		// The name-count guard keeps getParent from returning null on a single-element path.
		if (OsUtils.isMac() && appDir.getNameCount() > 1)
		{
			appDir = appDir.getParent();
		}

		// Path.startsWith compares whole name elements, so a java.home of APP/jre2 does not count
		// as being under a sibling APP2.
		return Paths.get(myJavaHome).toAbsolutePath().startsWith(appDir);
	}

	/**
	 * Returns the version of Java required by our software,
	 * but doesn't tie us to a particular vendor.
	 */
	public static String requiredJavaVersion()
	{
		return "1.8";
	}

    /**
     * Return the email address for sales.
     */
    public static String getSalesEmail()
    {
        return Messages.buildSalesEmail$;
    }

    /**
     * Return the email address for support.
     */
    public static String getSupportEmail()
    {
        return Messages.buildSupportEmail$;
    }

    /**
     * Return the URL of the company website.
     */
    public static String getWebsiteUrl()
    {
        return Messages.buildWebsiteUrl$;
    }

    /**
     * Return a support telephone number.
     */
    public static String getSupportPhone()
    {
        return Messages.buildSupportPhone$;
    }

	/**
	 * Returns the name of the company.
	 */
	public static String getCompanyName()
	{
		return Messages.buildCompanyName$;
	}

	/**
	 * Returns the name of the product.
	 */
	public static String getProductName()
	{
		return Messages.buildProductName$;
	}

	/**
	 * Returns the marketing or friendly name of the product.
	 */
	public static String getMarketingName()
	{
		return Messages.printf(Messages.buildMarketingName$, getCompanyName(), getProductName());
	}

	/**
	 * Returns the date and time of the build represented as the number of milliseconds since the beginning of the
	 * epoch and saved to a file during the build process.
	 */
	public static long getBuildNumber()
	{
		ensureLoaded();
		return buildNumber;
	}

	/**
	 * Returns the formatted date of the build.
	 */
	public static String getBuildDate()
	{
		String buildDate = Messages.buildUnknownBuildDate$;

		// A build number of zero or less, including the unloaded -1, falls back to the
		// unknown-date text.
		final java.util.Date buildDateTime = getBuildNumber() > 0 ? new Date(getBuildNumber()) : null;
		if (buildDateTime != null)
		{
			final DateFormat formatter = new SimpleDateFormat(Messages.buildBuildDateFormatString$);
			buildDate = formatter.format(buildDateTime);
		}

		return buildDate;
	}

	/**
	 * Returns the formatted time of the build.
	 */
	public static String getBuildTime()
	{
		String buildTime = Messages.buildUnknownBuildTime$;

		// Uses the same rule as getBuildDate, so date and time are either both known or both
		// unknown.
		final java.util.Date buildDateTime = getBuildNumber() > 0 ? new Date(getBuildNumber()) : null;
		if (buildDateTime != null)
		{
			final DateFormat formatter = new SimpleDateFormat(Messages.buildBuildTimeFormatString$);
			buildTime = formatter.format(buildDateTime);
		}

		return buildTime;
	}

	/**
	 * Returns the marketing number as text, truncated to one decimal place when requested.
	 */
	public static String getMarketingNumberText(final boolean useDecimals)
	{
		ensureLoaded();

		// RoundingMode.DOWN truncates rather than rounds: 3.96 gives "3.9", not "4.0". Without
		// decimals Double.toString is used, so 3.96 gives "3.96" and 10 gives "10.0".
		final DecimalFormat format = new DecimalFormat("0.0");
		format.setRoundingMode(RoundingMode.DOWN);

		return useDecimals ? format.format(marketingNumber) : "" + marketingNumber;
	}

	/**
	 * Returns the product codename, optionally followed by the build type and target number.
	 */
	public static String getCodenameLabel(final boolean plainName)
	{
		ensureLoaded();

		// For example, codename "Oddjob" on the second milestone gives "OddjobM2". The short name
		// and the number are joined with no separator.
		return plainName || buildType == null ? codename : codename + buildType.getShortName() + targetNumber;
	}

	/**
	 * Returns the build type (such as milestone or release candidate).
	 */
	public static BuildType getBuildType()
	{
		ensureLoaded();
		return buildType;
	}

	/**
	 * Returns the appropriate version string based on the target (ie build type).
	 */
	public static String getVersionLabel()
	{
		if (!ensureLoaded())
		{
			return null;
		}

		String version = null;
		// Milestones are labelled by codename and release candidates by marketing number.
		switch (getBuildType())
		{
            case MILESTONE:
                version = getCodenameLabel(false);
                break;
            case RELEASE_CANDIDATE:
                version = getMarketingNumberText(false);
                break;
        }

		return version;
	}

	/**
	 * Returns the key needed to validate locked licenses.
	 */
	public static LicenseKey getLicenseKey()
	{
		ensureLoaded();
		return licenseKey;
	}

	/**
	 * Returns the key used to identify the path to the compound databases that match this app.
	 */
	public static int getDatabaseKey()
	{
		ensureLoaded();

		return databaseKey;
	}

	/**
	 * Returns the key/name used to identify the architecture/os of the current JVM.
	 */
	public static String getArchitectureKey()
	{
		// The key is computed once and cached for the life of the JVM.
		if (architectureKey == null)
		{
			final String osArch = System.getProperty("os.arch").trim().toLowerCase();
			String architecture = osArch;

			boolean knownArch = true;

			// Both 32-bit spellings map to "x86" and both 64-bit spellings to "x86_64", so os.arch
			// "amd64" under an OsUtils value printing as "Linux" gives "linux-x86_64".
			// Unrecognised architectures are kept verbatim.
			if ("i386".equals(osArch) || "x86".equals(osArch))
			{
				architecture = "x86";
			}
			else if ("x86_64".equals(osArch) || "amd64".equals(osArch))
			{
				architecture = "x86_64";
			}
			else if ("aarch64".equals(osArch))
			{
				architecture = "aarch64";
			}
			else
			{
				knownArch = false;
			}

			OsUtils os = OsUtils.current();
			String osKey = os.toString().toLowerCase();
			if (os == OsUtils.OTHER)
			{
				knownArch = false;
				// For an unrecognised OS the raw os.name is used as-is, so it is not lower-cased
				// like the known OS keys.
				osKey = System.getProperty("os.name");
			}

			architectureKey = osKey + "-" + architecture;

			if (!knownArch)
			{
				Logger.log("Warning: Found unknown architecture key: " + architectureKey);
			}
		}

		return architectureKey;
	}

	/**
	 * Returns the full description of the app, which is the marketing name and version label.
	 */
	public static String getFullDescription()
	{
		return Messages.printf(Messages.buildFullDescription$, getMarketingName(), getVersionLabel());
	}

	/**
	 * Returns whether the jars are being run in obfuscated mode.  This is a very limited test: the
	 * jars count as obfuscated when the launcher service class cannot be found under its plain name.
	 */
	public static boolean isObfuscated()
	{
		final String className = "bratenia" + ".ccma.application.launch.LauncherService";
		boolean obfuscated = true;
		try
		{
			final Class clazz = Class.forName(className);
			obfuscated = (clazz == null);
		}
		catch (final ClassNotFoundException e)
		{
			obfuscated = true;
		}

		return obfuscated;
	}


	/**
	 * Loads the data from the system build number file into the internal field.
	 */
	private static boolean loadBuildNumber()
	{
		boolean success = false;
		InputStream buildStream = null;
		try
		{
			buildStream = BuildInfo.class.getResourceAsStream("/buildnumber.txt");
			if (buildStream == null)
			{
				throw new FileNotFoundException("Could not find the build number file(/buildnumber.txt) in the current classpath");
			}

			final BufferedReader reader = new BufferedReader(new InputStreamReader(buildStream));
			// Only the first line is read. An empty file makes readLine return null, and that
			// failure, like a parse error, is caught below and returns false.
			final long buildNumber = Long.parseLong(reader.readLine().trim());

			// Nonpositive values are rejected, which leaves buildNumber at its -1 "not loaded"
			// value.
			if (buildNumber > 0)
			{
				BuildInfo.buildNumber = buildNumber;
				success = true;
			}
		}
		catch (final Throwable t)
		{
			Logger.logError("ERROR: error encountered while parsing build number:", t);
		}
		finally
		{
			try
			{
				if (buildStream != null)
				{
					buildStream.close();
				}
			}
			catch (final IOException e)
			{
				Logger.logException(e);
			}
		}

		return success;
	}

	/**
	 * Loads the build information from the build details file.
	 */
	private static boolean loadBuildDetails()
	{
		boolean success = false;

		try
		{
			InputStream buildStream = BuildInfo.class.getResourceAsStream("/buildDetails.xml");

			if (buildStream == null)
			{
				// The fallback resource is read through EncodedInputStream but is parsed by the
				// same handler as the plain XML.
				buildStream = BuildInfo.class.getResourceAsStream("/.meta");

				if (buildStream == null)
				{
					throw new FileNotFoundException("Could not find the version file (/buildDetails.xml) in the current classpath.");
				}

				buildStream = new EncodedInputStream(buildStream);
			}

			final BuildDetailsHandler handler = new BuildDetailsHandler();

			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// The build details never need external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final SAXParser parser = factory.newSAXParser();
			parser.parse(buildStream, handler);

			buildStream.close();

			// The statics are assigned only when every value passed validation, so a partial parse
			// never leaves a mix of old and new values.
			if (handler.isValid())
			{
				marketingNumber = handler.marketingNumber;
				codename = handler.codename;
				licenseKey = handler.licenseKey;
				databaseKey = handler.databaseKey;

				buildType = handler.target;

				targetNumber = handler.targetNumber;

				success = true;
			}
		}
		catch (final Throwable t)
		{
			Logger.logError("ERROR: error encountered while parsing the build details:", t);
		}

		return success;
	}

	private static class BuildDetailsHandler extends XmlHandler
	{
		/**
		 * The -1 and null starting values mark a field as unset, so isValid can detect attributes
		 * missing from the file.
		 */
		private double marketingNumber = -1;
		private String codename = null;
		private LicenseKey licenseKey = null;
		private int databaseKey = -1;
		private BuildType target = null;
		private int targetNumber = -1;

		/**
		 * Ensures that all the values were set successfully.
		 *
		 * @return true if all the values were set successfully
		 */
		private boolean isValid()
		{
			boolean valid = true;

			if (marketingNumber <= 0f)
			{
				Logger.log("bad marketing number while parsing");
				valid = false;
			}
			if (StringUtils.isBlank(codename))
			{
				Logger.log("bad codename while parsing");
				valid = false;
			}
			if (licenseKey == null)
			{
				Logger.log("bad license key while parsing");
				valid = false;
			}
			if (databaseKey <= 0)
			{
				Logger.log("bad database key while parsing");
				valid = false;
			}
			if (target == null)
			{
				Logger.log("bad target while parsing");
				valid = false;
			}
			// Zero is accepted as a target number; only negatives, including the unset -1, are
			// rejected.
			if (targetNumber < 0)
			{
				Logger.log("bad target number while parsing");
				valid = false;
			}

			return valid;
		}


		@Override
		public void onAttribute(final String uri, final String localName, final String qName)
		{
			// As this handler is used, uri holds the element name, localName the attribute name
			// and qName the attribute value. Attributes on other elements are ignored.
			if ("buildDetails".equals(uri))
			{
				if ("marketingNumber".equals(localName))
				{
					setMarketingNumber(qName);
				}
				else if ("codename".equals(localName))
				{
					setCodename(qName);
				}
				else if ("licenseKey".equals(localName))
				{
					setLicenseKey(qName);
				}
				else if ("databaseKey".equals(localName))
				{
					setDatabaseKey(qName);
				}
			}
			if ("target".equals(uri))
			{
				if ("name".equals(localName))
				{
					setTarget(qName);
				}
				else if ("number".equals(localName))
				{
					setTargetNumber(qName);
				}
			}
		}

		@Override
		public void onElement(final String uri, final String localName)
		{
			// not implemented
		}

		@Override
		public void onText(final String text)
		{
			// not implemented
		}

		private void setMarketingNumber(final String value)
		{
			// A malformed number throws out of the parse and is caught by loadBuildDetails, which
			// then returns false.
			marketingNumber = Double.parseDouble(value.trim());
		}

		private void setCodename(String value)
		{
			// The value is lower-cased before its first letter is upper-cased, so "ODDJOB" becomes
			// "Oddjob". An empty value throws at charAt, and loadBuildDetails catches that and
			// reports failure.
			value = value.trim().toLowerCase();
			final char c = value.charAt(0);
			codename = value.replaceFirst("" + c, "" + Character.toUpperCase(c));
		}

		private void setLicenseKey(final String value)
		{
			licenseKey = LicenseKey.parse(value.trim());
		}

		private void setDatabaseKey(final String value)
		{
			databaseKey = Integer.parseInt(value.trim());
		}

		private void setTarget(final String value)
		{
			target = BuildType.fromString(value.trim());
		}

		private void setTargetNumber(final String value)
		{
			targetNumber = Integer.parseInt(value.trim());
		}
	}

}
