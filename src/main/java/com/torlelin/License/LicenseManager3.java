/*
 * Exposes a signed license to the application through LicenseProvider: every feature, type,
 * version and instance query reads a named string property of the held License, with defaults
 * while none is held. Time remaining comes from the Validator and feeds the EXPIRATIONDATE
 * property built by getProperties. Status, error message and the loaded flag start at Invalid,
 * empty and false, and are only reported back. A static helper places a new license file at a
 * fixed path under the data directory and switches the settings to a non-floating legacy license.
 */
package com.torlelin.License;

import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.Dialogs;
import com.torlelin.image.agent.AgentManager2;

import imagestudio.ImageStudioApp;
import imagestudio.LicenseFeature;
import imagestudio.StudioInstance;
import imagestudio.model.AppSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import lombok.SneakyThrows;

import net.padlocksoftware.license.License;
import net.padlocksoftware.license.LicenseStatus;
import net.padlocksoftware.license.Validator;

import org.apache.log4j.Logger;

public class LicenseManager3 implements LicenseProvider {
    static final Logger _log = LoggerFactory.getLogger(LicenseManager3.class);
    /**
     * Chosen once, when the class initialises, from two fixed hex strings according to
     * ImageStudioApp.useAlternateLicenseKey.
     */
    static final String publicKey = !ImageStudioApp.useAlternateLicenseKey ? "30819f300d06092a7092bfdef6cea6feac2a18420d6a0a5057a89e2e9828fbfe819adac33f3ef45303477f2d47216be3f5d2798066543b2de38a886095a93c2cac43bfa577ba4ac90d617260463cf7672c96cb1707eb00d17e05c99a72215183ea0cd5786ecc4984abcb5297383a3da595889e64ef7e6fc3751325cab77bbb1b1b96df0ce0c458c1b8cf18c7c3872917d1452735837b197a3244cea89559ccbfcdcf" : "30819f300d06092a4b5464fe5096b4427e11168f17024ff7eb3a5c393610f981e93dac145fdf4b833114b65909fad0922042a91fbcbc0fc416469996007ace3b627a88c13a9f7b7c9095c1e62d4a84cbc5443558e161bca6b66a7ef7ec8e49fc71871588ad801267fe827a2af6a664c5a80caaefef6ec1e40bd766d163500664f4d19c1dfc08ebe1fe065c7287d83b57ef01c6c8fcd7ee6366fedf3890ec5966da11";
    static final String[] encodedChunks;
    /**
     * Null means no license is held, which every lookup through getLicenseValue treats as a
     * missing property.
     */
    License license;
    /**
     * While null, getTimeRemaining reports -1 instead of querying.
     */
    Validator validator;
    LicenseStatus licenseStatus;
    String errorMessage;
    StudioInstance studio;
    boolean loaded;

    public static File getLicenseFile() {
        final File licenseDir;
        // Resolves to <data dir>/license/license.lic; installLicense copies to this same path.
        return new File(licenseDir = new File(AppSettings.getDataDir(), "license"), "license.lic");
    }

    /**
     * Starts in a not-loaded state, so isExpired is false here because Invalid is not Expired.
     */
    LicenseManager3() {
        this.license = null;
        this.validator = null;
        this.licenseStatus = LicenseStatus.Invalid;
        this.errorMessage = "";
        this.loaded = false;
    }

    /**
     * Single lookup point for license properties; a null return covers both "no license" and
     * "property absent", and the callers map that to their defaults.
     */
    String getLicenseValue(final String s) {
        if (this.license == null) {
            return null;
        }
        return this.license.getProperty(s);
    }

    @Override
    public final void close() {
    }

    @Override
    public final boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public final Properties getProperties() {
        if (this.license == null) {
            return new Properties();
        }
        final Properties licenseProperties = this.license.getLicenseProperties();
        // Evaluation licenses report all four platform flags as enabled, whatever the license
        // itself holds.
        if (this.isEvaluation()) {
            licenseProperties.put("ANDROID", "true");
            licenseProperties.put("iOS", "true");
            licenseProperties.put("WP8", "true");
            licenseProperties.put("BLACKBERRY", "true");
        }
        // Expiration date is today plus the whole days remaining on the license
        final long timeRemaining = this.getTimeRemaining();
        // Integer division by milliseconds per day drops partial days: 302400000 ms (3.5 days)
        // gives 3, and the -1 returned without a validator gives 0, i.e. today's date.
        final int n = (int)(timeRemaining / 86400000L);
        final Calendar instance;
        (instance = Calendar.getInstance()).add(5, n);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        licenseProperties.put("EXPIRATIONDATE", simpleDateFormat.format(new Date(instance.getTimeInMillis())));
        return licenseProperties;
    }

    @Override
    public final boolean isEvaluation() {
        // Case-sensitive match, so any other or missing licenseType counts as non-evaluation.
        return "evaluation".equals(this.getLicenseValue("licenseType"));
    }

    @Override
    public final boolean isEnabled(final LicenseFeature licenseFeature) {
        // The feature's enum name is the property key; only the exact string "true" enables it, so
        // "TRUE" or a missing key leaves it off.
        return "true".equals(this.getLicenseValue(licenseFeature.name()));
    }

    @Override
    public final int getVersion2() {
        try {
            final String licenseValue;
            // A missing version property and a non-numeric one such as "v2" both yield 1; "07"
            // parses to 7.
            if ((licenseValue = this.getLicenseValue("version")) == null) {
                return 1;
            }
            return Integer.parseInt(licenseValue);
        }
        catch (Throwable t) {
            return 1;
        }
    }

    @Override
    public final long getTimeRemaining() {
        long timeRemaining = -1L;
        if (this.validator != null) {
            try {
                timeRemaining = this.validator.getTimeRemaining(Calendar.getInstance().getTime());
            }
            catch (Exception ex) {
                // A validator that fails at this point ends the application: after logging, the
                // web server is stopped, ignoring anything it throws, the user sees an error
                // dialog naming the configured support contact, and the process exits with status
                // 1.
                LicenseManager3._log.error("Could not get time left.", ex);
                try {
                    AgentManager2.getInstance().shutDownWebServer();
                }
                catch (Throwable t) {}
                Dialogs.reportError("The license file you are using is not functional.Please contact " + AppSettings.getInstance().getValue("support") + " for a new license.", "License Error");
                System.exit(1);
                // Only reached if System.exit returns without terminating the process.
                return timeRemaining;
            }
        }
        return timeRemaining;
    }

    @Override
    public final String getLicenseSignature() {
        // Unlike the other accessors there is no null check here, so callers need a license to be
        // held.
        return this.license.getLicenseSignatureString();
    }

    @Override
    public final boolean isExpired() {
        return this.licenseStatus == LicenseStatus.Expired;
    }

    @Override
    public final LicenseStatus getLicenseStatus() {
        return this.licenseStatus;
    }

    /**
     * Lombok rethrows any checked exception from the copy unchanged, and because it comes first
     * the settings are only changed after a successful copy.
     */
    @SneakyThrows
    public static void installLicense(final File file) {
        FileUtils.copyFile(file, getLicenseFile());
        AppSettings.getInstance().setProperty("use.floating.license", "false");
        AppSettings.getInstance().setProperty("license.type", "legacy");
    }

    @Override
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public final int getInstances() {
        int n = 1;
        try {
            // A number such as "5" is used as is; a missing or empty value gives 2 for evaluation
            // licenses and 1 otherwise.
            final String licenseValue = this.getLicenseValue("Instances");
            if (licenseValue != null && !licenseValue.isEmpty()) {
                n = Integer.valueOf(licenseValue);
            }
            else if (this.isEvaluation()) {
                n = 2;
            }
        }
        catch (Exception ex) {
            // A value that fails to parse, such as "five", is logged and the count stays at 1.
            LicenseManager3._log.error("Failed to read instances", ex);
        }
        return n;
    }

    static {
        encodedChunks = new String[] { "44884e2232b57a9c59b2d0113d57d5eae6ebc37d6dc6d9c9198f4e12b1aa68852d6224b23f8b951c76f87e0fd6147a19d61c73729fcbe1dbd748e0df39ad44821ea29baf767692c3016208356c2a725e2f30a125c6358f46082441059ae40b87392e7ce90428ee2016ac4e8ee70fb125b431ae35dd6e1d921416036b788dc4ff", "6f0be2f26afaad0425d6a9de96e7c87dbc365adbd59161816a05db0bf602d5a25c7e0f43858d6f3031121f4173482a208ee73203086fc1f3e9e2bab88db8db0375cf668e98cf0fea67780edec8da24023176116db32277e078bbbef1769479c9addbc6c074542ec0df5d34ac01e148adc4b7398abdd613680fb695344e02c733", "65ee67d2905c95dcd95c97725fc5f442df2b96cf0295848e1eb103ca9f585cc87edbe654dde247a35427f325a5791b12d3e9f65f9dece20d90d268249f94566e49dc584f11ba76b8f7cba7645e0787ca6cc1d1173c49a11f1db22f265c8a361a8a016fabe22244dee9c7b3134004426444a978abdb23884302934ea9b843568b", "7eef364b325c2b67dc56816101cdc232abd3719d214f215dc60a2a65103734cd3e251185e0edf946f86117e344ced73e3dbeb51597bf439aa995ce4509ca2dd7b332b3ddf218ba3fd78370908381568e35fdf26f69cf4ddfa49c0873de5136751bd9cce2b264c95b6e1caf0e0f6a8c96f22bebc5c0c3114031c60ff86c46e6d4", "71ff52cdceb78f1ccb564170ed720d993f9967b5812d4f2b4c2aa06c67241c79432c787752fdc43bf0686ef55eeb8a4e0cc78ccd29dbbc9f976d6c8938f2ce2b8a11389b95a12298c9bea1255b28099ed66049d46ceb4be9076506a001a8017311fe062df6ec7da5d399678d6494a5a90ff20b6c7699775ee0a3e1ae8411272a", "931f9f27342a3fb466b5759e2c04c2b88804c32f15b353868587296baa48245015e0205ebe5cacc26446f5924535642df3eea7fed807e91743432dfb3678a175526b7ae796022794e5f9315f5b511d5fcbfad74c2f0868e0635bc3ee975973b07c1ef5b44fb7027ff1d67ce9c2b45db75492070fe75719a0bd3d97a868533189", "76bfa8189e12dd2f1f1d0298d55566a9b553898b707ad61535f3e6590ec2cdc246664eed4ecceb31466e9008f20a78460cfa476375b1d3a9f9ff57285c7f5d75cface1ddef0ac847272332ca6986e17f5491bb1d5ef3ae4c2daf4663df92fe5b420f0af726db466eea2500b207b43b2121b03a70ac51e806127b329c5d9d18c2", "074e85d3cfba0449f6bc52f464dc4f17bf1a5852ddbcca8bb2a54b388642816d036b3218016ce9c0350ff5a674c96976ab4cbb552c2e5236ae875b0794baf2ddca95e041875aa83ac9c5666b59bbd78dfe252694cf234cf9d76d81865deef7c27e5994b9aeb7fcacdf7752903332f03715a7f26d8bb8b36f831a8687c3ac6ca6", "38dd35b20acbcf487f8481f993fd6c0be3bdf80d05e6921243e6f9c65c5775555da3d31a34a850411e10f295762eefb80e144d69e7014590e4b100a9f6f420189ec2ee736de2da19b2a676307a5d1f0e6bb41e351f95dbd26ea63b6a01f93613476a6253d37744632519a1441edae775039ff5f666a4df95ac62e0f96ac18654", "49123acc74b80776ab233f6e591106b02a45fdb097e05babd80f34464063201e2035e16f78bd89b85126bf7910132bf066c3f365806ba8fa433b43fadce8854134acefcbe5c8f72ae5cc807659b264e5a90064c317056bf224a2986c474be728f329e6e3b09d7b1fc5f1e1c725fb0ecfe088f694f2911c3546280566fe956318", "2d152b8bda5d0656bcd00906395ab627e9a18b6801bea23ec7fe16ca5c7eca5b538de92805d4342f0b87d91e1c8919bd6cf0455b456c4fe6f152b9ca1318beb86868e291cbe8a70fee82b11d2c17d5fe6981dea6b61c6d011ffbbaafb179c865181f1a5d59d99bb4cc946b5ecb7fbdaea44abf004581ba36cca99c84363d9532", "7ff29e07f84c124f5c9ed7d4cc8cbb1935a1d959570fa41c413cf2e669c99bc162189417fe079fae5a3d27bd55b067bb9fafd321fcb237f50b7f078d90d6a40f99990d01c43448b0256d5bcc9a8dfd0c6bc3aae7c1ea6ca195dd51799a91e7790289e14d5799ffbb23ae7689239c5450068ba306e9001736afefab9ded1651fc", "519b2ed6066516669a46f52b0ca40453e78cc4eecd7e6abf66f2cd1b3dd2d1658db2750f373e1b0901eef5ce026b51970646fbd6f1124978ef41258f10d40d5cc3438cf76b769f076f50de6007873e8141c8a58cecf8bd60ff98166a0b7555178227444ba87b858fa249dc00d8db9c793acb464fe93c3d65cbeba0d0fc08e4db", "9fa8b28dfdc1bb118e4d8083855414a765bfc9c3c4838a1d2ace09f678b539608d89e91567798a7fb2191c7e7210df1d83e24900e3450098d219e46c0cb3c59336e1ed0051e527d6823e9640f2723e785a70cac6d5f8de05939e990dcf9c37857bed749f27a8f18e4f1b2a0bba9d75edc05404c7ad717c7098092929527dddaf", "a77cdd0258c0b11823b8016b8e9cad5165dac84c2b511a6cb4b4610b3072f0d5d526aecc82ef6655e7912ee7de1cb670d15436760a4bdd3122cec12a39a9172147bb13546374e9c908bae87c46e3307c7b83ea8d5cf9d2c68b46572cdf8a4d80cce4d1434c84907afd6617ff138c8ff4f37a3ea5ad886609cf5f20b337e4f36e", "5432959845da53f83dc5ad22126c5f87ed54c9f4fc053eaa4357d0571d6241ef8ba1350334a4066494680d7118666ef5f10a289f6311d293dbf93f76f385f8e29095fb40c7dfd948667fcd44a497fb82d478dbd6238bb072cdbd929b94adad1f99ff61e2bfc4667f64a4b1299fb54edd8f53882d60c59d89d44853cba5270443", "5783f468f596d9965dfe4978db7e88ef8d7ab14c4886c9ee28a9094d82559a48b688ca4b3c8ae94c40ee9043d53bdff7a81da65f0a8807d4cb67192861705b86427a3aa301ea991ccd89f28404c00be4136f832da72472dfc46e875159f60ca3a2aa9733907b4285820059b7218289cd2e3f8f15356c05f006248cdad5948c97" };
    }
}
