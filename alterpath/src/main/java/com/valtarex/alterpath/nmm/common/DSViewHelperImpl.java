/*
 * Looks up certificates and private keys for DSView and for appliances through the NMM add-on
 * repository service. The constructor binds the repository service from the add-on context. Each
 * DSView getter first checks a per-unit cache that callers fill with addCache and clear with
 * removeCache. On a miss it runs one repository query that overwrites all four shared certificate
 * and key fields together. Appliance lookups query units by address and take the first result that
 * carries a unit certificate, falling back to getApplianceGlobalCertificate when there is none.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.ssh.CertificatesAndKey;
import com.valtarex.alterpath.common.ssh.CertificatesAndKeysCache;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class DSViewHelperImpl extends DSViewHelper
{
    /**
     * Set by queryRepositoryService and read right after by the getter that called it, so each
     * holds whatever the most recent query returned, whichever unit that was.
     */
    private static Logger logger = LoggerUtil.getLogger();
    private RepositoryService repositoryService;
    private X509Certificate dsviewGlobalCertificate;
    private PrivateKey dsviewGlobalPrivateKey;
    private X509Certificate dsviewCertificate;
    private PrivateKey dsviewPrivateKey;
    /**
     * Maps a unit oid to its CertificatesAndKeysCache; Hashtable rejects null keys, which is why
     * the getters skip the lookup when unitOid is null.
     */
    private Hashtable cachedb;

    /**
     * The cache is built only when a factory exists, so a constructed helper always has both a
     * repository service and a cache.
     */
    DSViewHelperImpl() throws DSViewException, NoNmmAddonContextFactoryException
    {
        NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
        if ( nmmAddonContextFactory != null )
        {
            NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();
            DSViewInterface dsviewInterface = nmmAddonContext.getDSView();
            repositoryService = dsviewInterface.getRepositoryService();
            cachedb = new Hashtable();
        }
        else
        {
            throw new NoNmmAddonContextFactoryException();
        }
    }

    /**
     * Always queries the avctDSView classification; the oid filter is added only for a real unit,
     * so for example unitOid -1 or null sends a query with no AvctQueryAttributes at all.
     */
    private void queryRepositoryService(Long unitOid) throws DSViewException
    {
        logger.fine("queryRepositoryService unitOid="+unitOid);
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctDSView");
        if ( unitOid != null && unitOid.longValue() != -1 )
        {
            Map queryAttributesMap = new HashMap();
            queryAttributesMap.put ("AvctOid", unitOid);
            queryMap.put("AvctQueryAttributes", queryAttributesMap);
        }
        // A single query sets all four fields, even when the caller needs only one of them.
        Map dsviewMap = repositoryService.getElement(queryMap);
        dsviewCertificate = (X509Certificate)dsviewMap.get("AvctCertificate");
        dsviewGlobalCertificate = (X509Certificate)dsviewMap.get("AvctGlobalCertificate");
        dsviewPrivateKey = (PrivateKey)dsviewMap.get("AvctPrivateKey");
        dsviewGlobalPrivateKey = (PrivateKey)dsviewMap.get("AvctGlobalPrivateKey");
    }

    /**
     * A hit needs both a cache entry and a non-null global certificate in it; an entry holding
     * only other values still triggers a full query.
     */
    public X509Certificate getDSViewGlobalCertificate(Long unitOid) throws DSViewException
    {
        if (unitOid != null)
        {
            CertificatesAndKeysCache certificatesAndkeysCache = (CertificatesAndKeysCache) cachedb.get(unitOid);
            if (certificatesAndkeysCache != null && certificatesAndkeysCache.getDsviewGlobalCertificate() != null)
                return certificatesAndkeysCache.getDsviewGlobalCertificate();
        }
        // The query result is not written back into cachedb, so every miss queries the repository
        // again until addCache stores an entry.
        queryRepositoryService(unitOid);
        return dsviewGlobalCertificate;
    }

    public X509Certificate getDSViewCertificate(Long unitOid) throws DSViewException
    {
        if (unitOid != null)
        {
            CertificatesAndKeysCache certificatesAndkeysCache = (CertificatesAndKeysCache) cachedb.get(unitOid);
            if (certificatesAndkeysCache != null && certificatesAndkeysCache.getDsviewCertificate() != null)
                return certificatesAndkeysCache.getDsviewCertificate();
        }
        queryRepositoryService(unitOid);
        return dsviewCertificate;
    }

    public PrivateKey getDSViewGlobalPrivateKey(Long unitOid) throws DSViewException
    {
        if (unitOid != null)
        {
            CertificatesAndKeysCache certificatesAndkeysCache = (CertificatesAndKeysCache) cachedb.get(unitOid);
            if (certificatesAndkeysCache != null && certificatesAndkeysCache.getDsviewGlobalPrivateKey() != null)
                return certificatesAndkeysCache.getDsviewGlobalPrivateKey();
        }
        queryRepositoryService(unitOid);
        return dsviewGlobalPrivateKey;
    }


    public PrivateKey getDSViewPrivateKey(Long unitOid) throws DSViewException
    {
        if (unitOid != null)
        {
            CertificatesAndKeysCache certificatesAndkeysCache = (CertificatesAndKeysCache) cachedb.get(unitOid);
            if (certificatesAndkeysCache != null && certificatesAndkeysCache.getDsviewPrivateKey() != null)
                return certificatesAndkeysCache.getDsviewPrivateKey();
        }
        queryRepositoryService(unitOid);
        return dsviewPrivateKey;
    }

    /**
     * A null unitOid makes Hashtable throw NullPointerException here and in addCache.
     */
    public void removeCache(Long unitOid)
    {
        cachedb.remove(unitOid);
    }

    public void addCache(Long unitOid, CertificatesAndKeysCache certificatesAndkeysCache)
    {
        cachedb.put(unitOid, certificatesAndkeysCache);
    }

    /**
     * Fetches the factory and context again on each call instead of keeping them from the
     * constructor.
     */
    public String getUsername()
    {
        return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getUsername();
    }

    /**
     * Returns the DSView interface from a freshly fetched context rather than one held by this
     * helper.
     */
    public DSViewInterface getDSViewInterface()
    {
        NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
        NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();
        return nmmAddonContext.getDSView();
    }

    /**
     * Queries avctUnit elements whose AvctAddress equals ipAddress and logs the repository
     * round-trip time in milliseconds.
     */
    public Map loadApplianceMap(String ipAddress) throws DSViewException
    {
        Map filterMap = new HashMap();
        filterMap.put("AvctAddress", ipAddress);
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification","avctQueryFilter");
        queryMap.put("AvctQueryClassification","avctUnit");
        queryMap.put("AvctQueryAttributes", filterMap);
        long start = System.currentTimeMillis();
        List list = repositoryService.getElements(queryMap);
        long end = System.currentTimeMillis();
        logger.info("time to query repository to load appliance map for " + ipAddress + " : " + (end - start));
        Map map = null;
        // The first map in list order that has a non-null AvctUnitCertificate wins; later matches
        // are ignored, and an empty list or one with no certificates gives null.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            map = (Map) iterator.next();
            if (map.get("AvctUnitCertificate") != null)
                return map;
        }        
        return null;
    }

    public CertificatesAndKey loadApplianceCertAndKey(String ipAddress) throws DSViewException
    {
        Map map = loadApplianceMap(ipAddress);
        if (map == null )
            return null;
        // The private key is taken from the same map as the certificate and may be null if that
        // map has no AvctUnitCertificatePrivateKey.
        return new CertificatesAndKey((X509Certificate)map.get("AvctUnitCertificate"), (PrivateKey)map.get("AvctUnitCertificatePrivateKey"), null);
    }

    public X509Certificate getApplianceCertificate(String ipAddress) throws DSViewException
    {
        // The isLoggable check skips building the message string when INFO logging is off.
        if ( logger.isLoggable(Level.INFO) )
            logger.info("getApplianceCertificate called: will try to use the repository service ip address = " + ipAddress );
        CertificatesAndKey certAndKey = loadApplianceCertAndKey(ipAddress);
        // When no unit at this address has a unit certificate, the global appliance certificate is
        // returned instead of null.
        if (certAndKey==null)
            return getApplianceGlobalCertificate();
        return certAndKey.getCert();
    }

}
