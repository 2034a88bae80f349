/*
 * Keeps encryption configurations as groups of entries in a shared Properties object, each group
 * named by a placeholder segment, as in cyrinor.encryption.<placeholder>.id, .algorithm and
 * .default. It builds EncryptionConfig snapshots from those entries, with keys fetched from the
 * KeyManager. Each placeholder lookup rescans the property keys, so entries changed through
 * setProperty are seen on the next call. Adding a config writes its entries and registers its key,
 * but it becomes the default only through setDefaultEncryption. An optional comma-separated list,
 * read once at construction, limits which algorithms count as enabled.
 */
package com.cyrinor.common.encryption.internal;

import com.cyrinor.common.encryption.capi.EncryptionConfig;
import com.cyrinor.common.encryption.capi.EncryptionConfigManager;
import com.cyrinor.common.encryption.capi.KeyManager;

import java.security.Key;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * This class is a passphrase manager for encryption configurations held in properties.
 *
 * @see com.cyrinor.common.encryption.capi.EncryptionConfigManager
 */
public class EncryptionConfigManagerImpl implements EncryptionConfigManager
{

    /**
     * Returned by getDefaultAlgorithm and used when a placeholder has no algorithm entry.
     */
    private static final String DEFAULT_ENCRYPTION_ALGORITHM = "PBEWithMD5AndTripleDES";

    private static final String PROPERTY_ALGORITHMS = "cyrinor.encryption.algorithms";

    /**
     * Shared with callers and written in place by the add and set methods, so changes are visible
     * to whoever else holds this object.
     */
    protected Properties properties;
    protected KeyManager keyManager;

    /**
     * Stays null when the property is absent, which isAlgorithmEnabled reads as "every algorithm
     * enabled".
     */
    private Collection<String> algorithms = null;


    public EncryptionConfigManagerImpl(Properties properties, KeyManager keyManager)
    {
        this.properties = properties;
        this.keyManager = keyManager;

        // enhancement to limit the accepted algorithms.
        String algolist = (String) properties.get(EncryptionConfigManagerImpl.PROPERTY_ALGORITHMS);
        if(algolist != null)
        {
            algorithms = new HashSet<>();
            // The regex also swallows spaces after each comma, for example "A, B,C" splits into A,
            // B and C; trim then removes trailing spaces.
            String[] algolistarray = algolist.split(",\\s*");
            for(String algo : algolistarray)
            {
                algorithms.add(algo.trim());
            }
        }
    }

    /**
     * Writes the group's id and algorithm entries, but no default flag, so the new config counts
     * as non-default until setDefaultEncryption names it.
     */
    protected void addEncryptionConfig(String placeholder, String id, String algorithm)
    {
        properties.setProperty("cyrinor.encryption." + placeholder + ".id", id);
        properties.setProperty("cyrinor.encryption." + placeholder + ".algorithm", algorithm);

        // The key is registered under the id, which is how getEncryptionConfigByPlaceholder finds
        // it later.
        keyManager.addKey(id, algorithm);

        // The provider entry is set only when missing, so an existing choice is kept.
        if (properties.getProperty("cyrinor.encryption.keystore.provider") == null)
        {
            properties.setProperty("cyrinor.encryption.keystore.provider", "KeyManagerStd");
        }
    }


    /**
     * This method sets the encryption to the set of encryption information provided
     * by the provided Java-passphrase id.
     *
     * @param id is the Java passphrase Id to set (Cluster-Id)
     *
     */
    @Override
    public void setDefaultEncryption(String id)
    {
        // Looking up the target first means an unknown id throws before any existing default flag
        // has been cleared.
        String defaultPlaceholder = getPlaceholderById(id);
        if (defaultPlaceholder == null)
        {
            throw new IllegalArgumentException("Could not find encryption configuration with id '" + id + "'.");
        }

        // Clearing every flag before setting the chosen one keeps at most one default; reversing
        // the order would clear the chosen flag too.
        Set<String> placeholders = getEncryptionPlaceholdersFor("id");
        for (String placeholder: placeholders)
        {
            properties.setProperty(getFullPropertyName(placeholder, "default"), "false");
        }

        properties.setProperty(getFullPropertyName(defaultPlaceholder, "default"), "true");

    }

    /**
     * Adds the pass phrase with the given pass phrase ID under a free placeholder.
     *
     * @param id the Java-pass phrase ID to be added.
     * @param algorithm the Algorithm for the Java-pass phrase.
     *
     */
    @Override
    public void addEncryptionConfig(String id, String algorithm)
    {
        // A new placeholder is used even if the id already exists elsewhere, so the same id can
        // end up in two groups.
        String placeholder = getFreePlaceholder();

        addEncryptionConfig(placeholder, id, algorithm);
    }

    @Override
    public String addEncryptionConfig(String algorithm)
    {
        // The id is derived from existing ids and the placeholder from existing placeholders,
        // independently of each other.
        String id = getFreePassphraseId();

        String placeholder = getFreePlaceholder();
        addEncryptionConfig(placeholder, id, algorithm);

        return id;
    }

    protected String getFreePlaceholder()
    {
        Set<String> placeholders = getEncryptionPlaceholdersFor("id");

        // Picks the lowest unused number, for example placeholders 0, 1 and 3 give 2; non-numeric
        // placeholders never collide.
        int i = 0;
        while (placeholders.contains(Integer.toString(i)))
        {
            i++;
        }
        return Integer.toString(i);
    }

    /**
     * Generated the first free encryption configuration id that's of the form "encryption0", "encryption1", ...
     *
     * @return Returns the next unasigned id with the described scheme.
     */
    protected String getFreePassphraseId()
    {
        Set<String> ids = getEncryptionConfigIds();

        int i = 0;
        // For example ids encryption0 and encryption2 give encryption1.
        while (ids.contains("encryption" + Integer.toString(i)))
        {
            i++;
        }
        return "encryption" + Integer.toString(i);
    }

    protected Set<String> getEncryptionPlaceholdersFor(String encryptionSuffix)
    {
        // Position 2 is the segment after the prefix: cyrinor.encryption.0.id splits into cyrinor,
        // encryption, 0, id, giving 0.
        return getGroupPlaceholdersForProperties(properties, "cyrinor.encryption", encryptionSuffix, 2);
    }

    protected String getFullPropertyName(String placeholder, String suffix)
    {
        return "cyrinor.encryption." + placeholder + "." + suffix;
    }

    protected String getActiveEncryptionPlaceholder()
    {
        String defaultEncryptionPlaceholder = null;

        Set<String> placeholders = getEncryptionPlaceholdersFor("id");

        int defaultCount = 0;
        for (String placeholder: placeholders)
        {
            // A missing flag reads as false; Boolean.valueOf accepts "true" in any letter case.
            if (Boolean.valueOf(properties.getProperty(getFullPropertyName(placeholder, "default"), "false")))
            {
                defaultEncryptionPlaceholder = placeholder;
                defaultCount ++;
            }
        }

        // More than one true flag is rejected on read; none simply yields null.
        if (defaultCount > 1)
        {
            throw new RuntimeException("Invalid encryption configuration: multiple encryption configs set as default!");
        }

        return defaultEncryptionPlaceholder;
    }

    protected String getPlaceholderById(String id)
    {
        String matchingPlaceholder = null;
        Set<String> placeholders = getEncryptionPlaceholdersFor("id");

        for (String placeholder: placeholders)
        {
            // If two groups hold the same id, whichever the set iterates last wins, and that order
            // is unspecified.
            if (properties.getProperty(getFullPropertyName(placeholder, "id")).equals(id))
            {
                matchingPlaceholder = placeholder;
            }
        }

        return matchingPlaceholder;
    }

    protected EncryptionConfig getEncryptionConfigByPlaceholder(String placeholder)
    {
        if (placeholder == null)
        {
            return null;
        }

        String id = properties.getProperty(getFullPropertyName(placeholder, "id"));

        // Per the KeyManager contract this may throw IllegalArgumentException for an unknown id.
        Key key = keyManager.getKey(id);

        String algorithm = properties.getProperty(getFullPropertyName(placeholder, "algorithm"), DEFAULT_ENCRYPTION_ALGORITHM);

        final boolean isDefault = Boolean.valueOf(properties.getProperty(getFullPropertyName(placeholder, "default"), "false"));

        // A new object is built on every call, so it is a snapshot of the current entries.
        return new EncryptionConfigImpl(id, algorithm, key, isDefault) ;
    }



    /**
     * @see com.cyrinor.common.encryption.capi.EncryptionConfigManager#getEncryptionConfigById(java.lang.String)
     */
    @Override
    public EncryptionConfig getEncryptionConfigById(String id)
        throws IllegalArgumentException
    {
        String placeholder = getPlaceholderById(id);
        if (placeholder == null)
        {
            throw new IllegalArgumentException("Could not find encryption configuration with id '" + id + "'.");
        }
        return getEncryptionConfigByPlaceholder(placeholder);
    }



    /**
     * @see com.cyrinor.common.encryption.capi.EncryptionConfigManager#hasDefaultEncryptionConfig()
     */
    @Override
    public boolean hasDefaultEncryptionConfig()
    {
        return (getActiveEncryptionPlaceholder() != null);
    }

    /**
     * Gets the active encryption configuration.
     *
     * @see com.cyrinor.common.encryption.capi.EncryptionConfigManager#getDefaultEncryptionConfig()
     */
    @Override
    public EncryptionConfig getDefaultEncryptionConfig()
        throws IllegalStateException
    {
        String placeholder = getActiveEncryptionPlaceholder();
        if (placeholder == null)
        {
            throw new IllegalStateException("Invalid encryption configuration: no encryption config set as default!");
        }

        return getEncryptionConfigByPlaceholder(placeholder);
    }

    /**
     * @see com.cyrinor.common.encryption.capi.EncryptionConfigManager#getEncryptionConfigIds()
     */
    @Override
    public Set<String> getEncryptionConfigIds()
    {
        Set<String> placeholders = getEncryptionPlaceholdersFor("id");
        // Groups sharing the same id collapse into one entry.
        Set<String> ids = new HashSet<>();
        for (String placeholder: placeholders)
        {
            ids.add(properties.getProperty(getFullPropertyName(placeholder, "id")));
        }

        return ids ;
    }

    /**
     * Get the algorithm that is used by default.
     *
     * @return Default encryption algorithm
     */
    @Override
    public String getDefaultAlgorithm()
    {
        // Constant, independent of any property.
        return DEFAULT_ENCRYPTION_ALGORITHM;
    }

    private Set<String> getGroupPlaceholdersForProperties(Properties props, String prefix, String suffix, int pos)
    {
        Set<String> groupingPlaceholders = new HashSet<>();

        // Properties.keys comes from the Hashtable and does not include keys held only in default
        // properties.
        Enumeration<Object> keys = props.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            // Suffix matching is on the raw string, so any key ending in the suffix qualifies, not
            // only a final segment equal to it.
            if ((prefix == null || key.startsWith(prefix)) && (suffix == null || key.endsWith(suffix)))
            {
                // cyrinor.encryption.grouprx.xml.source
                // cyrinor.encryption.default.id
                // cyrinor.encryption.0.id

                String[] keyParts = key.split(GROUPING_PLACEHOLDER_SEPARATOR_REGEX);
                // Keys with too few segments or an empty segment, such as cyrinor.encryption..id,
                // are skipped; cyrinor.encryption.default.id yields the placeholder "default".
                if ((keyParts.length > pos) && (keyParts[pos] != null) && (keyParts[pos].length() != 0) )
                {
                    groupingPlaceholders.add(keyParts[pos]);
                }
            }
        }

        return groupingPlaceholders;
    }


    /**
     * The dot is escaped because String.split takes a regex, in which a bare dot matches any
     * character.
     */
    private static final String GROUPING_PLACEHOLDER_SEPARATOR_REGEX = "\\.";


    /**
     * @see com.cyrinor.common.encryption.capi.EncryptionConfigManager#isAlgorithmEnabled(java.lang.String)
     */
    @Override
    public boolean isAlgorithmEnabled(String algorithm)
    {
        // all algorithms are accepted
        if(algorithms == null)
        {
            return true ;
        }

        // Exact, case-sensitive match against the trimmed names from the constructor.
        return algorithms.contains(algorithm);
    }
}
