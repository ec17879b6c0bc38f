/*
 * Wraps the face matcher library in static helpers that share no state, so the license string and
 * Context are passed on every call. Each public method calls GenerateStandardConfiguration to
 * activate the license and build a configuration at the highest security level and extreme
 * template reliability. It then constructs a Matcher from that configuration and runs one
 * operation. CheckLicense maps every failure to false, and CreateUser logs and rethrows.
 * AuthenticateRetrain rethrows setup failures but returns null when the authentication call itself
 * fails.
 */
package com.solrator.identityGuard.mobilesc.facerecognition.facephimatcher;

import android.content.Context;

import com.zaldedor.sdk.licensing.LicenseActivationException;
import com.zaldedor.sdk.matcher.AuthenticationResult;
import com.zaldedor.sdk.matcher.Matcher;
import com.zaldedor.sdk.matcher.MatcherConfigurationManager;
import com.zaldedor.sdk.matcher.MatcherException;
import com.zaldedor.sdk.matcher.MatcherLicenseManager;
import com.zaldedor.sdk.matcher.MatcherType;
import com.zaldedor.sdk.matcher.MatchingSecurityLevel;
import com.zaldedor.sdk.matcher.TemplateReliability;

import org.tinylog.Logger;

public class MatcherManager {

    /**
     * Builds the configuration in two stages because the configuration constructor takes the
     * license manager. A license failure therefore stops before any configuration is attempted.
     * Each stage logs the exception type and rethrows the same exception, so callers still see the
     * original failure.
     */
    private static MatcherConfigurationManager GenerateStandardConfiguration(String licensefacephi, Context context) throws MatcherException, LicenseActivationException {
        MatcherLicenseManager matcherLicenseManager = null;
        try
        {
            matcherLicenseManager = new MatcherLicenseManager(licensefacephi, context);
        }
        catch (LicenseActivationException e)
        {
            Logger.error(e.getExceptionType().toString());
            throw e;
        }

        MatcherConfigurationManager matcherConfigurationManager = null;
        try
        {
            //Load the default configuration using the indicated matcher type with the desired security levels
            MatchingSecurityLevel securityLevel = MatchingSecurityLevel.HighestSecurityLevel;
            TemplateReliability mtlLevel = TemplateReliability.ExtremeTemplateReliability;
            matcherConfigurationManager = new MatcherConfigurationManager(securityLevel, mtlLevel, matcherLicenseManager);
            //Configure the matcher type for Android devices
            matcherConfigurationManager.setMatcherType(MatcherType.Android);

        }
        catch (MatcherException e)
        {
            Logger.error(e.getExceptionType().toString());
            throw e;
        }

        return matcherConfigurationManager;
    }

    /**
     * Returns true only when license activation, configuration and Matcher construction all
     * succeed. Every exception is logged and turned into false, so a caller cannot tell a license
     * failure from a configuration failure.
     */
    public static boolean CheckLicense(String licensefacephi, Context context) {
        MatcherConfigurationManager matcherConfigurationManager = null;
        try
        {
            matcherConfigurationManager = GenerateStandardConfiguration(licensefacephi, context);

        }
        catch (MatcherException e)
        {
            Logger.error(e.getExceptionType().toString());
            return false;
        }
        catch (LicenseActivationException e)
        {
            Logger.error(e.getExceptionType().toString());
            return false;
        }

        try
        {
            // Constructing the matcher is the check itself; the object is never used afterwards.
            Matcher matcher = new Matcher(matcherConfigurationManager);
            return true;

        }
        catch (MatcherException e)
        {
            Logger.error(e.getExceptionType().toString());
            return false;
        }
        catch (LicenseActivationException e)
        {
            Logger.error( e.getExceptionType().toString());
            return false;
        }
        catch (Exception e)
        {
            // Generic exceptions carry no matcher exception type, so the message is logged
            // instead.
            Logger.error(e.getMessage());
            return false;
        }
    }

    /**
     * Turns a candidate sample into the bytes returned by createUser. A null candidate returns
     * null before any license work is done. Failures during setup or createUser are rethrown.
     */
    public static byte[] CreateUser(byte[] candidate, String licensefacephi, Context context) throws MatcherException, LicenseActivationException {

        if (candidate == null)
            return null;
        Matcher matcher = null;
        try
        {
            MatcherConfigurationManager matcherConfigurationManager = GenerateStandardConfiguration(licensefacephi, context);
            // Create the matcher object to be able to use its functionalities
            Matcher matchertmp = new Matcher(matcherConfigurationManager);
            matcher = matchertmp;
        }
        catch (MatcherException e)
        {
            Logger.error(e.getExceptionType().toString());
            throw e;
        }
        catch (LicenseActivationException e)
        {
            Logger.error(e.getExceptionType().toString());
            throw e;
        }
        catch (Exception e)
        {
            // Other setup exceptions are rethrown here without being logged, unlike the catch-all
            // around createUser below.
            throw e;
        }

        try
        {
            return matcher.createUser(candidate);
        }
        catch (MatcherException e)
        {
            Logger.error(e.getExceptionType().toString());
            throw e;
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Compares the candidate with the stored user through authenticateRetrain. It returns null
     * when either input is null or when that call throws. A null result can mean either missing
     * input or a failed call, which is different from a negative outcome inside an
     * AuthenticationResult. Setup failures still propagate to the caller.
     */
    public static AuthenticationResult AuthenticateRetrain(byte[] candidate, byte[] user, String licensefacephi, Context context) throws MatcherException, LicenseActivationException {
        if (candidate == null || user == null)
            return null;

        Matcher matcher = null;
        try
        {
            MatcherConfigurationManager matcherConfigurationManager = GenerateStandardConfiguration( licensefacephi, context);
            // Create the matcher object to be able to use its functionalities
            Matcher matchertmp = new Matcher(matcherConfigurationManager);
            matcher = matchertmp;
        }
        catch (MatcherException e)
        {
            Logger.error( e.getExceptionType().toString());
            throw e;

        }
        catch (LicenseActivationException e)
        {
            Logger.error( e.getExceptionType().toString());
            throw e;

        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
            throw e;
        }

        try
        {
            AuthenticationResult authRes = (AuthenticationResult) matcher.authenticateRetrain(candidate, user);
            return authRes;
        }
        catch (MatcherException e)
        {
            Logger.error(e.getExceptionType().toString());
            return null;
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
            return null;
        }
    }
}
