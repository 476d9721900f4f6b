// Stands in for the host (the management server that loads the add-on): its services, held in
// memory. On construction it makes two RSA key pairs with self-signed X.509 certificates, its own
// and the global one that factory-new appliances carry, and puts its own element (classification
// avctDSView) into the repository with them and with its SSH and syslog ports.
package com.valtarex.alterpath.standin.host;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class InMemoryHost implements DSViewInterface
{
    public static final String NAME = "host";
    public static final String SSH_PORT = "4122";
    public static final String SYSLOG_PORT = "4514";

    private final HostRepositoryService repositoryService = new HostRepositoryService();
    private final HostNotificationService notificationService = new HostNotificationService();
    private final HostLicenseManagerService licenseManagerService = new HostLicenseManagerService();
    private final HostUtilityService utilityService = new HostUtilityService();
    private final HostDialupManagerService dialupManagerService;
    private final Long oid;
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final X509Certificate globalCertificate;
    private final PrivateKey globalPrivateKey;

    public InMemoryHost() throws GeneralSecurityException
    {
        KeyPair own = newKeyPair();
        KeyPair global = newKeyPair();
        certificate = selfSigned(own, "CN=" + NAME);
        privateKey = own.getPrivate();
        globalCertificate = selfSigned(global, "CN=" + NAME + " global");
        globalPrivateKey = global.getPrivate();

        Map element = new HashMap();
        element.put("AvctClassification", "avctDSView");
        element.put("AvctName", NAME);
        element.put("AvctSshPort", SSH_PORT);
        element.put("AvctSyslogPort", SYSLOG_PORT);
        element.put("AvctCertificate", certificate);
        element.put("AvctPrivateKey", privateKey);
        element.put("AvctGlobalCertificate", globalCertificate);
        element.put("AvctGlobalPrivateKey", globalPrivateKey);
        oid = repositoryService.store(element);
        dialupManagerService = new HostDialupManagerService(oid, NAME);
    }

    /**
     * Makes the host's context factory and installs it, so that
     * NmmAddonContextFactory.getNmmAddonContextFactory() returns it.
     */
    public HostContextFactory installContextFactory()
    {
        HostContextFactory factory = new HostContextFactory(this);
        NmmAddonContextFactory.setNmmAddonContextFactory(factory);
        return factory;
    }

    public HostRepositoryService getRepositoryService()
    {
        return repositoryService;
    }

    public HostDialupManagerService getDialupManagerService()
    {
        return dialupManagerService;
    }

    public HostLicenseManagerService getLicenseManagerService()
    {
        return licenseManagerService;
    }

    public HostNotificationService getNotificationService()
    {
        return notificationService;
    }

    public HostUtilityService getUtilityService()
    {
        return utilityService;
    }

    /**
     * Opens a screen as the host does: finds the deck in the add-on's page definitions (nnm.xml,
     * read through the add-on's class loader), creates its controller by class name and hands it
     * the deck's data, with the unit (an element of the repository) as controller and target
     * entity. Each card gets a form of the fields it declares (its "...SaveToFlash" variant shares
     * it); a wizard keeps one form of all its cards' fields. The deck starts on its first card,
     * which the caller shows with populateCard. A wizard's default transition goes through its
     * cards in order, but for those marked step="false" (errors and notices that it only reaches
     * by setCardId); a deck that is no wizard keeps its card.
     *
     * @return the DeckController or WizardController
     */
    public Object openScreen(NmmAddOnInterface addOn, String deckId, Map unit) throws Exception
    {
        ClassLoader loader = addOn.getClass().getClassLoader();
        Element deck = null;
        try (InputStream in = loader.getResourceAsStream("nnm.xml"))
        {
            NodeList decks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("deck");
            for (int i = 0; i < decks.getLength() && deck == null; i++)
            {
                if (deckId.equals(((Element) decks.item(i)).getAttribute("id")))
                {
                    deck = (Element) decks.item(i);
                }
            }
        }
        if (deck == null)
        {
            throw new IllegalArgumentException("no deck " + deckId + " in nnm.xml");
        }
        Object controller = loader.loadClass(deck.getAttribute("controller")).getDeclaredConstructor().newInstance();

        List cardIds = new ArrayList();
        List steps = new ArrayList();
        boolean wizard = controller instanceof WizardController;
        // form key (the card id without "SaveToFlash") -> its fields, and its required fields
        Map fields = new LinkedHashMap();
        Map required = new HashMap();
        List allFields = new ArrayList();
        NodeList cards = deck.getElementsByTagName("card");
        for (int i = 0; i < cards.getLength(); i++)
        {
            Element card = (Element) cards.item(i);
            String key = card.getAttribute("id").replaceFirst("SaveToFlash$", "");
            cardIds.add(card.getAttribute("id"));
            if (wizard && !"false".equals(card.getAttribute("step")))
            {
                steps.add(card.getAttribute("id"));
            }
            if (!fields.containsKey(key))
            {
                fields.put(key, new ArrayList());
                required.put(key, new ArrayList());
            }
            NodeList declared = card.getElementsByTagName("field");
            for (int j = 0; j < declared.getLength(); j++)
            {
                String name = ((Element) declared.item(j)).getAttribute("name");
                ((List) fields.get(key)).add(name);
                allFields.add(name);
                if ("true".equals(((Element) declared.item(j)).getAttribute("required")))
                {
                    ((List) required.get(key)).add(name);
                }
            }
        }

        ControllerData cd = new ControllerData(deckId, deckId, cardIds, steps);
        if (wizard)
        {
            cd.setDeckForm(new FormData(allFields));
        }
        for (Object key : fields.keySet())
        {
            cd.setCardForm((String) key, wizard ? cd.getDeckForm() : new FormData((List) fields.get(key)),
                    (List) required.get(key));
        }
        cd.setControllerEntityMap(unit);
        cd.setTargetEntityMap(unit);
        if (wizard)
        {
            ((WizardController) controller).setControllerData(cd);
        }
        else
        {
            ((DeckController) controller).setControllerData(cd);
        }
        return controller;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    public X509Certificate getGlobalCertificate()
    {
        return globalCertificate;
    }

    public PrivateKey getGlobalPrivateKey()
    {
        return globalPrivateKey;
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate for the key pair, signed with its own private key, valid from a day ago for
     * ten years.
     */
    private static X509Certificate selfSigned(KeyPair keyPair, String name) throws GeneralSecurityException
    {
        X500Name subject = new X500Name(name);
        long now = System.currentTimeMillis();
        Date notBefore = new Date(now - 24L * 3600 * 1000);
        Date notAfter = new Date(now + 10L * 365 * 24 * 3600 * 1000);
        BigInteger serial = new BigInteger(63, new SecureRandom());
        try
        {
            return new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        catch (OperatorCreationException ex)
        {
            throw new GeneralSecurityException("cannot sign the certificate", ex);
        }
    }
}
