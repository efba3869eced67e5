/*
 * Delivers the diagnostic report by email. The XML tree is serialized as UTF-8, gzip-compressed,
 * written to a file in external storage and attached through the app's file provider. This class
 * also adds the Android build fields as platform records and fills the three subclass check phases
 * with progress events only. A failure at any stage is logged and yields null or no email, never
 * an exception.
 */
package app.diag.report;

import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.diag.model.Event;
import app.diag.model.StatusRecord;
import app.util.AndroidPlatform;
import app.util.AppLog;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.XmlBuilder;

import com.brivono.fs.ekey.application.AppComponents;
import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.ekey.ui.IntConstants;
import com.brivono.fs.ekey.ui.StringResources;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlSerializer;

public class EmailDiagnosticReport extends DiagnosticTask
{
    public EmailDiagnosticReport(AppComponents components)
    {
        super(components);
    }

    /**
     * Closes a stream that may be null and logs instead of throwing, so it can run after a write
     * and again in finally.
     */
    private void closeQuietly(OutputStream out)
    {
        try
        {
            if (out != null)
                out.close();
        }
        catch (Exception e)
        {
            AppLog.logError(EmailDiagnosticReport.class, "closeOutputStream", e);
        }
    }

    /**
     * Returns the gzip bytes of input, or null if compression fails.
     */
    private byte[] compressData(byte[] input)
    {
        ByteArrayOutputStream byteOutStream = null;
        GZIPOutputStream compressor = null;
        byte[] compressedData = null;

        try
        {
            byteOutStream = new ByteArrayOutputStream();
            compressor = new GZIPOutputStream(new BufferedOutputStream(byteOutStream));
            compressor.write(input);
            // Closing the gzip stream before toByteArray writes the gzip trailer and flushes the
            // buffer into byteOutStream. Reading any earlier would give an incomplete archive.
            closeQuietly(compressor);

            compressedData = byteOutStream.toByteArray();
        }
        catch (Exception e)
        {
            AppLog.logError(getClass(), "compressData", e);
        }
        finally
        {
            closeQuietly(compressor);
            closeQuietly(byteOutStream);
        }

        return compressedData;
    }

    /**
     * Phase that reports progress index 6; no check is made.
     */
    @Override protected void runSecondPhase()
    {
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_RUN_PHASE_SIX)));
        postTestSleep();
    }

    /**
     * Adds AndroidSpecificInfo wrapping an android.os.Build element, with one child per field.
     * Each entry is a string pair holding the name at index 0 and the value at index 1. A null
     * list leaves android.os.Build empty; a failure drops the whole section.
     */
    @Override protected void appendPlatformRecords(Element diagnostics)
    {
        Vector deviceInfo;

        try
        {
            String namespace = null;
            Node specificInfoSection = null;
            Node deviceInfoSection = null;

            String[] fieldNamesAndValues = null;

            namespace = diagnostics.getNamespace();
            specificInfoSection = XmlBuilder.createElement(namespace, "AndroidSpecificInfo");
            deviceInfoSection = XmlBuilder.createElement(namespace, "android.os.Build");
            deviceInfo = AndroidPlatform.getDeviceInfoFields();

            if (deviceInfo != null)
            {
                for (int ii = 0; ii < deviceInfo.size(); ii++)
                {
                    fieldNamesAndValues = (String[]) deviceInfo.elementAt(ii);
                    deviceInfoSection.addChild(2, XmlBuilder.createElementWithValue(namespace, fieldNamesAndValues[0], fieldNamesAndValues[1]));
                }
            }

            specificInfoSection.addChild(2, deviceInfoSection);
            diagnostics.addChild(2, specificInfoSection);
        }
        catch (Exception e)
        {
            AppLog.logError(EmailDiagnosticReport.class, "appendPlatformSpecificInfo", e);
        }
    }

    /**
     * Returns gzip-compressed UTF-8 XML, or null if writing or compressing fails.
     */
    @Override protected byte[] serializeXml(Element diagnostics)
    {
        byte[] result = null;

        try
        {
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            XmlSerializer xmlSerializer = new org.kxml2.io.KXmlSerializer();

            xmlSerializer.setOutput(byteOutStream, "utf-8");

            diagnostics.write(xmlSerializer);
            // flush pushes buffered output into byteOutStream; without it, the bytes read next
            // could be cut short.
            xmlSerializer.flush();

            result = compressData(byteOutStream.toByteArray());
        }
        catch (Exception e)
        {
            AppLog.logError(EmailDiagnosticReport.class, "compressXml", e);
        }

        return result;
    }

    /**
     * Sends only when the status record reads with result 0; otherwise nothing is written or sent.
     * The title joins the compact date, serial and system code with dots, so serial 12345 gives
     * date.12345.code. That title becomes the subject suffix and, with .xml.gz added, the file
     * name.
     */
    @Override protected void sendReport(byte[] reportBuffer)
    {
        try
        {
            StatusRecord header = new StatusRecord();
            String keySerial = null;
            String systemCode = null;
            Uri attachmentUri = null;
            StringBuffer message = null;
            String subject = null;
            File diagnosticFile = null;
            String title = null;
            String diagnosticFileName = null;

            if (settings.readStatusRecord(header) == 0)
            {
                keySerial = String.valueOf(header.serialNumber);
                systemCode = header.getSystemCodeHex();
            }

            if ((keySerial != null) && (systemCode != null))
            {
                title = DateUtils.formatCompactDateTime(DateUtils.now()) + "." + keySerial + "." + systemCode;
                subject = "eKEY.Diag." + title;
                diagnosticFileName = title + ".xml.gz";
                diagnosticFile = new File(Environment.getExternalStorageDirectory(), diagnosticFileName);
                attachmentUri = Uri.fromFile(diagnosticFile);

                FileTools.writeFileBytes(attachmentUri.getPath(), reportBuffer);

                // If the file is missing after the write, the email still goes out with a null
                // attachment.
                if (!FileTools.fileExists(attachmentUri.getPath()))
                    attachmentUri = null;
                else
                    // A file:// Uri may not leave the app (Android 7+); the app's provider serves it.
                    attachmentUri = FileProvider.getUriForFile(AppFactory.getCurrentActivity(), "com.brivono.fs.traccess.ekey.fileprovider", diagnosticFile);

                message = new StringBuffer();

                message.append("Android eKEY Diagnostic Information\n\n");
                message.append("KeySerial: " + keySerial + "\n");
                message.append("SystemCode: " + systemCode + "\n");
                message.append("\n");

                AndroidPlatform.sendEmailWithAttachment(AppFactory.getCurrentActivity(),
                                                        StringResources.getString(IntConstants.DIAGNOSTIC_SUPPORT_EMAIL),
                                                        subject,
                                                        message.toString(),
                                                        attachmentUri);
            }
        }
        catch (Exception e)
        {
            AppLog.logError(EmailDiagnosticReport.class, "emailDiagnosticSummary", e);
        }
    }

    /**
     * Phase that reports progress index 7, the last one in runAllChecks.
     */
    @Override protected void runPhaseSeven()
    {
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_RUN_PHASE_SEVEN)));
        postTestSleep();
    }

    /**
     * Phase that reports progress index 5, directly after the sensor check.
     */
    @Override protected void runPhaseFive()
    {
        eventSink.postEvent(new Event(1026, new Integer(DiagnosticState.STATE_RUN_PHASE_FIVE)));
        postTestSleep();
    }
}
