package com.beltevex.ant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignFileJobTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Runs the task from a build file that declares it by taskdef.
     */
    private void signFile(File dataFile, File privateKeyFile, File signatureFile) throws Exception {
        File buildFile = new File(temporaryFolder.getRoot(), "build.xml");
        Files.writeString(buildFile.toPath(), "<project default=\"run\"><taskdef name=\"signfile\" classname=\"" + SignFile.class.getName() + "\"/>"
                + "<target name=\"run\"><signfile dataFile=\"" + dataFile + "\" privateKeyFile=\"" + privateKeyFile
                + "\" signatureFile=\"" + signatureFile + "\"/></target></project>", StandardCharsets.UTF_8);
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget("run");
    }

    @Test
    public void testSignsDataFile() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        File privateKeyFile = temporaryFolder.newFile("private.pem");
        Files.writeString(privateKeyFile.toPath(), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n", StandardCharsets.US_ASCII);
        File dataFile = temporaryFolder.newFile("data.txt");
        Files.writeString(dataFile.toPath(), "data to sign\n", StandardCharsets.UTF_8);
        File signatureFile = new File(temporaryFolder.getRoot(), "data.sig");

        signFile(dataFile, privateKeyFile, signatureFile);

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keyPair.getPublic());
        signature.update(Files.readAllBytes(dataFile.toPath()));
        assertTrue(signature.verify(Files.readAllBytes(signatureFile.toPath())));
    }

    @Test
    public void testMissingPrivateKeyFailsWithoutSignature() throws Exception {
        File dataFile = temporaryFolder.newFile("data.txt");
        File signatureFile = new File(temporaryFolder.getRoot(), "data.sig");
        try {
            signFile(dataFile, new File(temporaryFolder.getRoot(), "missing.pem"), signatureFile);
            fail("a missing private key file must fail the build");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is missing"));
        }
        assertFalse(signatureFile.exists());
    }
}
