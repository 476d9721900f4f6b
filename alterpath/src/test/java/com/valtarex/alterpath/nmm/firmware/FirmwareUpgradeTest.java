/*
 * Builds firmware files in memory, pushes them at appliances, and then checks the flash files,
 * logged events and other files under each appliance's root. pack makes a tgz holding
 * fw.properties (md5 checksums and plug-in version), notes, manual and images, and flash wraps it
 * in a header and trailer. firmware puts the result in a file map for
 * ConfigManagementInterface.pushFile, while unit(String, byte[]) writes it to a temp file for the
 * facades' firmwareUpgrade. Six appliances start once for the class and stop after all tests. The
 * test that relabels the ACS's bdinfo restores it in a finally block.
 */
package com.valtarex.alterpath.nmm.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.business.CycUnitFacadeFactory;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.nmm.kvm.business.KvmFacade;
import com.valtarex.alterpath.nmm.onsite.business.OnSiteFacade;
import com.valtarex.alterpath.nmm.ts.business.TsFacade;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;

/**
 * J57, J58: firmware upgrades of an ACS and of a power unit on its serial port, through
 * ConfigManagementInterface.pushFile as the host calls it, with firmware files made here; J60: those
 * of TS, KVM and OnSite units through CycUnitFacadeFactory.
 */
public class FirmwareUpgradeTest {

    /**
     * One appliance per role, so the flash files changed by one test are not what another test
     * asserts on; OLDER is the one turned into an ACS5000.
     */
    private static final String ACS = "127.0.0.160";
    private static final String PDU = "127.0.0.161";
    private static final String OLDER = "127.0.0.162";
    private static final String TS = "127.0.0.163";
    private static final String KVM = "127.0.0.164";
    private static final String ONSITE = "127.0.0.165";
    /**
     * Fixed contents carried by every package; their md5 sums come first in the checksum list that
     * pack writes.
     */
    private static final byte[] NOTES = "release notes\n".getBytes();
    private static final byte[] MANUAL = "manual\n".getBytes();

    private static ApplianceStandIn acs;
    private static ApplianceStandIn pdu;
    private static ApplianceStandIn older;
    private static ApplianceStandIn ts;
    private static ApplianceStandIn kvm;
    private static ApplianceStandIn onsite;
    private static ConfigManagementInterface cmi;

    @BeforeAll
    static void start() throws Exception {
        // cmi drives the ACS and power unit pushes. The appliances made with a second argument are
        // the ones the facade tests use.
        cmi = StandIns.addOn().getConfigManagementInterface();
        acs = StandIns.appliance(ACS);
        pdu = StandIns.appliance(PDU);
        older = StandIns.appliance(OLDER);
        ts = StandIns.appliance(TS, "ts");
        kvm = StandIns.appliance(KVM, "kvm");
        onsite = StandIns.appliance(ONSITE, "onsite");
    }

    @AfterAll
    static void stop() throws Exception {
        acs.stop();
        pdu.stop();
        older.stop();
        ts.stop();
        kvm.stop();
        onsite.stop();
    }

    @Test
    void acsFirmwareGoesToTheFlashWithItsEvents() throws Exception {
        // Each image embeds an @(#) marker with its version, and the flash header carries the same
        // V_3.3.0-9 that the success event reports.
        byte[] zImage = "kernel\n@(#)V_3.3.0-9 (new)\n".getBytes();
        byte[] boot = "boot\n@(#)U-Boot 1.3.1 (new)\n".getBytes();
        Map reply = cmi.pushFile(unit(ACS), unit(ACS), firmware(flash("V_3.3.0-9", pack("zImage.bin", zImage, boot, "1.0.0", null)), null));

        // The reply asks for a reboot, and the boot image lands in boot_alt. The log shows event
        // 30 with the version installed before (V_3.3.0-8) and event 31 with 1 and the new
        // version, against the 2 that refused counts for failures.
        assertEquals(Boolean.TRUE, reply.get("AvctReboot"));
        assertEquals("avctFileOperation", reply.get("AvctClassification"));
        assertEquals(new String(zImage), read(acs, "proc/flash/zImage"));
        assertEquals(new String(boot), read(acs, "proc/flash/boot_alt"));
        String log = read(acs, "var/log/standin.log");
        assertTrue(log.contains("sh_write_evt 30 uss V_3.3.0-8 (stand-in)"), log);
        assertTrue(log.contains("sh_write_evt 31 is 1 V_3.3.0-9"), log);
    }

    @Test
    void acsFirmwareIsRefusedOnAWrongPluginVersionChecksumOrFamily() throws Exception {
        // Every refused package names V_3.3.0-10, so a push that wrongly succeeded would show up
        // as a changed zImage in refused.
        byte[] zImage = "kernel\n@(#)V_3.3.0-10 (refused)\n".getBytes();
        byte[] boot = "boot\n@(#)U-Boot 1.3.2 (refused)\n".getBytes();
        // a package for a plug-in newer than the host's 1.0.0
        refused(flash("V_3.3.0-10", pack("zImage.bin", zImage, boot, "1.1.0", null)), "plugin version is not suuported");
        // an image that is not the one the checksums were taken of
        refused(flash("V_3.3.0-10", pack("zImage.bin", zImage, boot, "1.0.0", sums(NOTES, MANUAL, "other".getBytes(), boot))),
                "File got Corrupted");
        // a file that is not a firmware file
        refused("not firmware".getBytes(), "StreamCorruptedException");
        // a unit of another family
        File bdinfo = new File(acs.getRoot(), "proc/bdinfo");
        // The original text is kept so the finally block can put it back; without that, later ACS
        // pushes in this class would also fail on family.
        String acsBdinfo = Files.readString(bdinfo.toPath());
        // Relabelling the family marker !ACS! as !TS! is the only change that makes this push
        // fail.
        Files.writeString(bdinfo.toPath(), acsBdinfo.replace("!ACS!", "!TS!"));
        try {
            refused(flash("V_3.3.0-10", pack("zImage.bin", zImage, boot, "1.0.0", null)), "family code mismatch");
        } finally {
            Files.writeString(bdinfo.toPath(), acsBdinfo);
        }
    }

    /**
     * Records the zImage and the failure-event count, then demands a DSViewException whose cause
     * chain mentions why, an unchanged zImage, and exactly one more failure event. split with
     * limit -1 keeps trailing empty parts, so a log with n such events gives n+1 parts: none gives
     * 1, one gives 2.
     */
    private void refused(byte[] file, String why) throws Exception {
        String zImage = read(acs, "proc/flash/zImage");
        int failures = read(acs, "var/log/standin.log").split("sh_write_evt 31 is 2 ", -1).length;
        String causes = causes(assertThrows(DSViewException.class, () -> cmi.pushFile(unit(ACS), unit(ACS), firmware(file, null))));
        assertTrue(causes.contains(why), causes);
        assertEquals(zImage, read(acs, "proc/flash/zImage"));
        assertEquals(failures + 1, read(acs, "var/log/standin.log").split("sh_write_evt 31 is 2 ", -1).length);
    }

    /**
     * Joins the message of e and of each cause, one per line, so a check finds text wrapped at any
     * depth; a null message appears as the text null.
     */
    private static String causes(Throwable e) {
        String causes = "";
        for (Throwable t = e; t != null; t = t.getCause()) {
            causes += t.getMessage() + "\n";
        }
        return causes;
    }

    @Test
    void aPackageMayNotNeedANewerPluginThanTheHostHas() {
        // The first argument is the host's version and the second the package's. Equal or older
        // package versions give null, including a four-part one such as 0.9.9.beta_2. A newer one
        // gives a message, and a two-part version on either side gives one starting Version must
        // be.
        assertNull(Utils.comparePluginVersion("1.2.3", "1.2.3"));
        assertNull(Utils.comparePluginVersion("1.2.3", "1.1.9"));
        assertNull(Utils.comparePluginVersion("1.2.3", "0.9.9.beta_2"));
        assertNotNull(Utils.comparePluginVersion("1.2.3", "1.2.4"));
        assertNotNull(Utils.comparePluginVersion("1.2.3", "2.0.0"));
        assertTrue(Utils.comparePluginVersion("1.2.3", "1.2").startsWith("Version must be"));
        assertTrue(Utils.comparePluginVersion("1.2", "1.2.3").startsWith("Version must be"));
    }

    @Test
    void acs5000WithoutProcFlashBootCodeGetsItsFirmwareInMntFlash() throws Exception {
        // OLDER is relabelled an ACS5000 and loses both boot files under proc/flash. The push then
        // writes zImage and boot_alt under mnt/flash, and proc/flash/zImage keeps its V_3.3.0-8
        // image.
        File bdinfo = new File(older.getRoot(), "proc/bdinfo");
        Files.writeString(bdinfo.toPath(), Files.readString(bdinfo.toPath()).replace("!ACS!", "!ACS5000!"));
        new File(older.getRoot(), "proc/flash/boot_alt").delete();
        new File(older.getRoot(), "proc/flash/boot_ori").delete();
        byte[] zImage = "kernel\n@(#)V_3.3.0-9 (mnt)\n".getBytes();
        byte[] boot = "boot\n@(#)U-Boot 1.3.1 (mnt)\n".getBytes();

        // Plug-in version 0.9.0 is older than the host's, which the version check accepts.
        cmi.pushFile(unit(OLDER), unit(OLDER), firmware(flash("V_3.3.0-9", pack("zImage.bin", zImage, boot, "0.9.0", null)), null));

        assertEquals(new String(zImage), read(older, "mnt/flash/zImage"));
        assertEquals(new String(boot), read(older, "mnt/flash/boot_alt"));
        assertTrue(read(older, "proc/flash/zImage").contains("V_3.3.0-8"));
    }

    @Test
    void powerUnitFirmwareGoesToItsSerialPort() throws Exception {
        // The power unit's serial port is given as AvctAEndPort of the target's first connection;
        // port 4 here, which the pdus line i4A port=4 reflects.
        byte[] image = "pm\n@(#)1.9.3\n".getBytes();
        Map target = new HashMap();
        Map connection = new HashMap();
        connection.put("AvctAEndPort", Integer.valueOf(4));
        List connections = new ArrayList();
        connections.add(connection);
        target.put("AvctAConnections", connections);

        // Type avctCycladesPM and no boot image, so pack sums only notes, manual and image. The
        // reply asks for no reboot, the unit on port 4 reports 1.9.3, and no tmp/pmfirmware file
        // remains.
        Map reply = cmi.pushFile(unit(PDU), target, firmware(flash("1.9.3", pack("PMZimage_193.bin", image, null, "1.0.0", null)), "avctCycladesPM"));

        assertEquals(Boolean.FALSE, reply.get("AvctReboot"));
        assertTrue(read(pdu, "var/run/standin/pdus").matches("(?s)i4A port=4 .* ver=1\\.9\\.3 .*"), read(pdu, "var/run/standin/pdus"));
        assertTrue(!new File(pdu.getRoot(), "tmp/pmfirmware").exists());
    }

    @Test
    void tsFirmwareGoesToTheFlashWithItsEventsOnATsOnly() throws Exception {
        byte[] zImage = "kernel\n@(#)V_2.3.2 (new)\n".getBytes();
        byte[] boot = "boot\n@(#)U-Boot 1.3.1 (ts)\n".getBytes();
        // One file serves both units: accepted on the TS, and refused on the KVM with family code
        // mismatch.
        byte[] file = flash("V_2.3.2", pack("zImage.bin", zImage, boot, "1.0.0", null));
        // The facade is chosen by unit type, and firmwareUpgrade takes the address and the temp
        // file from the UnitUCTO.
        TsFacade facade = (TsFacade) CycUnitFacadeFactory.getInstance("avctTs1000");

        facade.firmwareUpgrade(unit(TS, file));

        assertEquals(new String(zImage), read(ts, "proc/flash/zImage"));
        assertEquals(new String(boot), read(ts, "proc/flash/boot_alt"));
        assertTrue(read(ts, "var/log/standin.log").contains("sh_write_evt 31 is 1 V_2.3.2"), read(ts, "var/log/standin.log"));
        // a unit of another family keeps its firmware, and the failure is raised as an event
        String kvmImage = read(kvm, "proc/flash/zImage");
        // The facades raise ApplicationException, where pushFile raises DSViewException; causes
        // walks the chain for the message either way.
        String causes = causes(assertThrows(ApplicationException.class, () -> facade.firmwareUpgrade(unit(KVM, file))));
        assertTrue(causes.contains("family code mismatch"), causes);
        assertEquals(kvmImage, read(kvm, "proc/flash/zImage"));
        assertTrue(read(kvm, "var/log/standin.log").contains("sh_write_evt 31 is 2 "), read(kvm, "var/log/standin.log"));
    }

    @Test
    void kvmFirmwareGoesToTheFlashAndEachPartAfterTheIpModulesWait() throws Exception {
        // One entry per name in FirmwareConstants.KVMBINARIES. Each content is its own name plus a
        // version marker, so the checks below can tell which binary landed in which file.
        // LinkedHashMap keeps the tar order as listed.
        Map binaries = new LinkedHashMap();
        for (String name : FirmwareConstants.KVMBINARIES) {
            binaries.put(name, (name + "\n@(#)1.2.1\n").getBytes());
        }
        Map terminators = new LinkedHashMap();
        terminators.put("KVMTerm.bin", "term\n@(#)1.2.1\n".getBytes());
        byte[] boot = "boot\n@(#)U-Boot 1.3.1 (kvm)\n".getBytes();
        // The KVM image archive and the terminator archive are tgz files nested inside the outer
        // package, passed to pack as extra name and content pairs.
        UnitUCTO unit = unit(KVM, flash("V_1.2.1", pack("KVMZimage.tgz", tgz(binaries), boot, "1.0.0", null, "KVMTerm.tgz", tgz(terminators))));
        // A one-element array lets the lambda hand an exception back to the test thread, which
        // rethrows it after join.
        Exception[] failure = new Exception[1];
        // The upgrade runs on its own thread so the test can watch its stack and interrupt it.
        Thread upgrade = new Thread(() -> {
            try {
                ((KvmFacade) CycUnitFacadeFactory.getInstance("avctKvmNet16")).firmwareUpgrade(unit);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        upgrade.start();
        // the unit is given time for its IP module; the test cuts that wait short
        while (upgrade.isAlive()) {
            StackTraceElement[] stack = upgrade.getStackTrace();
            // Interrupts only when the top frame is sleep called directly from kvmZimageUpload.
            // Otherwise it polls every 50 ms until that happens or the thread ends on its own.
            if (stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("kvmZimageUpload")) {
                upgrade.interrupt();
                break;
            }
            Thread.sleep(50);
        }
        // Waits at most 120000 ms, then rethrows any exception the upgrade stored.
        upgrade.join(120000);
        if (failure[0] != null) {
            throw failure[0];
        }

        // zImage holds the KVMZimage.bin entry from inside KVMZimage.tgz, and the ipmodule file
        // holds KVMIpmodule.bin. Each listed switch part starts with KVM, and the temporary
        // tmp/tmp_kvm directory must be gone.
        assertEquals("KVMZimage.bin\n@(#)1.2.1\n", read(kvm, "proc/flash/zImage"));
        assertEquals(new String(boot), read(kvm, "proc/flash/boot_alt"));
        assertEquals("KVMIpmodule.bin\n@(#)1.2.1\n", read(kvm, "var/run/standin/kvm/ipmodule"));
        for (String part : new String[] {"switch", "switch-r.s1", "switch-r.s2", "rpmain.s2", "rplocal.s2"}) {
            assertTrue(read(kvm, "var/run/standin/kvm/" + part).startsWith("KVM"), part);
        }
        assertEquals("term\n@(#)1.2.1\n", read(kvm, "var/run/standin/kvm/term.pall"));
        assertTrue(!new File(kvm.getRoot(), "tmp/tmp_kvm").exists());
    }

    @Test
    void onSiteFirmwareGoesToTheFlashAndTheSwitchSlotsOfItsHardwareVersion() throws Exception {
        // The OnSite package carries no boot image, so its checksum covers notes, manual and this
        // one tgz of four parts.
        Map parts = new LinkedHashMap();
        parts.put("zImage_ons_2.1.0.bin", "kernel\n@(#)V_2.1.0 (new)\n".getBytes());
        parts.put("OnSiteterm_2.1.0.bin", "term\n".getBytes());
        parts.put("OnSiteswitch.bin", "switch\n".getBytes());
        parts.put("OnSiteIpmodule.bin", "ipmodule\n".getBytes());
        byte[] file = flash("V_2.1.0", pack("OnSite.tgz", tgz(parts), null, "1.0.0", null));
        OnSiteFacade facade = (OnSiteFacade) CycUnitFacadeFactory.getInstance("avctOnSite441");

        facade.firmwareUpgrade(unit(ONSITE, file));

        assertEquals("kernel\n@(#)V_2.1.0 (new)\n", read(onsite, "proc/flash/zImage"));
        assertEquals("term\n", read(onsite, "var/run/standin/kvm/term.pall"));
        assertEquals("ipmodule\n", read(onsite, "var/run/standin/kvm/ipmodule"));
        assertEquals("switch\n", read(onsite, "var/run/standin/kvm/switch-r.s2"));
        // At the appliance's starting hardware version the switch is written to switch-r.s2 and
        // switch.s3 is not written.
        assertTrue(!new File(onsite.getRoot(), "var/run/standin/kvm/switch.s3").exists());
        assertTrue(read(onsite, "var/log/standin.log").contains("sh_write_evt 31 is 1 V_2.1.0"), read(onsite, "var/log/standin.log"));
        assertTrue(!new File(onsite.getRoot(), "tmp/tmp_onsite").exists());
        // hardware version 2 has its switches in slots 2 and 3
        Files.writeString(new File(onsite.getRoot(), "proc/standin/hwversion").toPath(), "2\n");
        // The same firmware file is pushed again; only the hardware version file has changed, and
        // now switch.s3 is written.
        facade.firmwareUpgrade(unit(ONSITE, file));
        assertEquals("switch\n", read(onsite, "var/run/standin/kvm/switch.s3"));
    }

    /** A unit with its firmware file, as the firmware upgrade of a TS, KVM or OnSite unit takes it. */
    private static UnitUCTO unit(String address, byte[] file) throws Exception {
        // Each call makes a new temp file holding the firmware bytes, deleted when the JVM exits.
        UnitUCTO unit = new UnitUCTO();
        unit.setAddress(address);
        File fwFile = File.createTempFile("flashFile", null);
        fwFile.deleteOnExit();
        Files.write(fwFile.toPath(), file);
        unit.setFwFile(fwFile);
        return unit;
    }

    /** The unit's entity map (a unit the repository does not hold: the plug-in logs in with the global key). */
    private static Map unit(String address) throws Exception {
        // Every map gets AvctType avctAcs48, the power unit's and OLDER's included.
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctAddress", address);
        unit.put("AvctName", "acs-" + address);
        unit.put("AvctType", "avctAcs48");
        return unit;
    }

    /**
     * pushFile reads the stream, so each call builds a fresh map and stream. AvctFileType is left
     * out when type is null.
     */
    private static Map firmware(byte[] file, String type) {
        Map fileMap = new HashMap();
        fileMap.put("AvctFileCategory", "avctFirmware");
        fileMap.put("AvctFileDataInputstream", new ByteArrayInputStream(file));
        if (type != null) {
            fileMap.put("AvctFileType", type);
        }
        return fileMap;
    }

    private static String read(ApplianceStandIn appliance, String path) throws Exception {
        return Files.readString(new File(appliance.getRoot(), path).toPath(), StandardCharsets.ISO_8859_1);
    }

    /**
     * A package: fw.properties with the md5 list (a wrong one when given), notes, manual, the
     * firmware image, the boot image (when given) and further files (name, content).
     */
    private static byte[] pack(String fwName, byte[] zImage, byte[] boot, String pluginVersion, String checksum, Object... more) throws Exception {
        // With no checksum given, it is the md5 list of notes, manual, image and boot (when
        // present), in that order. A given one is used unchanged, which is how the corrupt case
        // supplies sums of other bytes.
        if (checksum == null) {
            checksum = boot == null ? sums(NOTES, MANUAL, zImage) : sums(NOTES, MANUAL, zImage, boot);
        }
        String properties = "checksum=" + checksum + "\nfile.notes=notes.txt\nfile.manual=manual.txt\n"
                + "file.fw=" + fwName + "\nfile.boot=boot_alt.bin\npluginversion=" + pluginVersion + "\n";
        // LinkedHashMap keeps fw.properties first and the files in listed order. more is read as
        // alternating name and content, so it needs an even length.
        Map entries = new LinkedHashMap();
        entries.put("fw.properties", properties.getBytes());
        entries.put("notes.txt", NOTES);
        entries.put("manual.txt", MANUAL);
        entries.put(fwName, zImage);
        if (boot != null) {
            entries.put("boot_alt.bin", boot);
        }
        for (int i = 0; i < more.length; i += 2) {
            entries.put(more[i], more[i + 1]);
        }
        return tgz(entries);
    }

    /**
     * Joins the md5 hex of each array with colons, e.g. two files give hex1:hex2; no files give
     * the empty string.
     */
    private static String sums(byte[]... files) {
        String sums = "";
        for (byte[] f : files) {
            sums += (sums.isEmpty() ? "" : ":") + DigestUtils.md5Hex(f);
        }
        return sums;
    }

    /**
     * Each entry becomes a tar member with its size set and modification time 0, through gzip.
     * Closing the tar finishes the gzip stream, and only then are the bytes complete.
     */
    private static byte[] tgz(Map entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes));
        for (Object o : entries.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            byte[] data = (byte[]) e.getValue();
            TarEntry entry = new TarEntry((String) e.getKey());
            entry.setSize(data.length);
            entry.setModTime(0L);
            tar.putNextEntry(entry);
            tar.write(data);
            tar.closeEntry();
        }
        tar.close();
        return bytes.toByteArray();
    }

    /**
     * A firmware file: a 160-byte header (the version at 120, the offset of the extension record
     * at 0x98), the package, an 8-character tag with its NUL, then the extension record.
     */
    private static byte[] flash(String version, byte[] tgz) {
        // Size is 160 header bytes, the package, 9 for the tag and its NUL, and 4 for the record's
        // int. A 1000-byte tgz gives 1173 bytes, with 1169 (the record's offset) written at 0x98.
        ByteBuffer b = ByteBuffer.allocate(160 + tgz.length + 9 + 4);
        // allocate zero-fills, so every byte not written stays 0; putInt writes the offset
        // big-endian.
        b.position(120);
        b.put(version.getBytes(StandardCharsets.US_ASCII));
        b.position(0x98);
        b.putInt(160 + tgz.length + 9);
        b.position(160);
        b.put(tgz).put("EXTENDED".getBytes()).put((byte) 0).putInt(0);
        return b.array();
    }
}
