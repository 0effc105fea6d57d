/*
 * Turns a short UPI response code into text to show the user. It first asks the app's string
 * resources for an entry named after the code, or after the code with a "K" in front, through the
 * application context held in a static field; non-empty resource text wins. Failing that, a switch
 * maps known codes to fixed English messages, two of them to a shared server error message from
 * ErrorMessages. A code that matches nothing comes back unchanged, so the result is either a
 * message or the code itself.
 */
package in.lantalor.weltelio.views.upi;

import android.content.Context;
import android.text.TextUtils;

import in.lantalor.weltelio.WeltelioContext;
import in.lantalor.weltelio.ErrorMessages;

/**
 * Holds no per-call state; the only field is the context captured at class load, and the single
 * static method below reads it on every call without changing it.
 */
public class UpiResponseMessages {
    /**
     * The application context is read once, when the class is first loaded, so this class must not
     * be touched before WeltelioContext has an application context to give. A null context here
     * throws inside the try block, and the switch below still answers.
     */
    private static Context context = WeltelioContext.getAppContext();
    /**
     * Resolves a message in two stages: resource lookup inside the try, then the switch outside
     * it. Matching is exact, so case and whitespace count: "z9" or "Z9 " finds no case and is
     * returned as typed. A null code does not reach a message; whatever the lookups do with it is
     * caught, but the switch on a null String then throws NullPointerException to the caller.
     */
    public static String getResponseMessage(String responseCode) {
        // Prefer a string resource named after the code, or after the code with a "K" prefix
        try {
        // Resources.getIdentifier returns 0 when the package has no string resource of that name.
        // Because the raw code is the name, adding a string resource called, say, "RS" changes
        // what users see for "RS" without touching the switch below.
        int rescodeStringId = context.getResources().getIdentifier(responseCode, "string", context.getPackageName());
        // This second id is fetched even when the first one is found, and is only read when the
        // first is 0. For code "Z9" the names tried are "Z9" and then "KZ9"; for "K1" they are
        // "K1" and "KK1".
        int rescodeKeyStringId = context.getResources().getIdentifier("K"+responseCode, "string", context.getPackageName());
        // Starting from the empty string means that when neither id is found, the isEmpty check
        // below fails and control drops through to the switch.
        String responseMessage = "";
            // The plain name takes precedence over the prefixed one: if both "RS" and "KRS" exist,
            // the text of "RS" is returned and "KRS" is ignored.
            if(rescodeStringId != 0) responseMessage = context.getString(rescodeStringId);
            else if (rescodeKeyStringId != 0) responseMessage = context.getString(rescodeKeyStringId);
            // A resource that exists but holds empty text is treated as absent, so the switch
            // still supplies a message. Any exception raised by the lookups is dropped by the
            // empty catch without logging, so a failing lookup shows up only as the switch text
            // being used.
            if(!TextUtils.isEmpty(responseMessage)) return responseMessage;
        }catch (Exception e){
        }

        // A switch on a String compares with equals after hashing, so it needs a non-null code; it
        // sits outside the try, so that exception is not swallowed. Each case writes its message
        // back into the parameter and breaks, and labels stacked without a statement share the
        // next message. A code with no case leaves the parameter as it was.
        switch (responseCode){
            // "00" reaches this case only when no non-empty resource named "00" or "K00" was found
            // above; that holds for every case in this switch.
            case "00":
                responseCode = "Transaction completed successfully"; break;
            case "CRIS":
                responseCode = "Collect request completed successfully"; break;
            case "CAIS":
                responseCode = "Collect request cancelled successfully"; break;
            // "F" and "NA" both take the shared server error text from ErrorMessages, whose value
            // is set there, so changing it changes both codes and anything else that reads that
            // field.
            case "F":
                responseCode = ErrorMessages.serverErrorMessage; break;
            case "NA":
                responseCode = ErrorMessages.serverErrorMessage; break;
            case "DPR":
                responseCode = "Sorry unable to process your request right now, please try after some time"; break;
            // "SNM" and "SNN" differ in one letter but carry opposite meanings, so a mistyped code
            // here silently flips the message shown.
            case "SNM":
                responseCode = "Sim number not matched";break;
            case "SNN":
                responseCode = "Sim number matched";break;
            case "DN":
                responseCode = "Your device is not registered with Weltelio "; break;
            case "DR":
                responseCode = "Device already registered"; break;
            case "VE":
                responseCode = "UPI ID available."; break;
            case "VN":
                responseCode = "This UPI ID you selected, is not available."; break;
            case "RS":
                responseCode = "Registration successful"; break;
            case "VD":
                responseCode = "Validation Failed"; break;
            case "RF":
                responseCode = "Your registration has failed"; break;
            // "RCN" has no statement of its own and falls through to the "REV" label, so both
            // codes show the same failure text; a separate message for one of them needs its own
            // case and break.
            case "RCN":
            case "REV":
                responseCode = "Transaction failed. Please try later."; break;
            case "AS":
                responseCode = "Account added successfully";break;
            case "AE":
                responseCode = "Selected account is already added for this UPI ID"; break;
            case "AF":
                responseCode = "Sorry, we are unable to proceed your request right now.";break;
            case "DS":
                responseCode = "Your dispute has been raised successfully.";break;
            case "DE":
                responseCode = "Sorry your query for this transaction already in process."; break;
            // Three labels share this text. Exact matching keeps "0" apart from "00": "0" gets
            // this apology, while "00" gets the completion message at the top.
            case "DF":
            case "CAIF":
            case "0":
                responseCode = "Sorry we are unable to process your request."; break;
            case "CS":
                responseCode = "Customer details retrieved successfully"; break;
            case "CF":
                responseCode = "Sorry, we are unable to find your details. Please try again later "; break;
            case "RAS":
                responseCode = "Account has been removed successfully."; break;
            case "RAF":
                responseCode = "Sorry, we are unable to remove your account. Please try again later.";break;
            case "DAS":
                responseCode = "Default Account updated successfully."; break;
            case "DAF":
                responseCode = "Unable to set default account, Please try again.";break;
            case "USS":
                responseCode = "Mobile number updated successfully";break;
            case "USF":
                responseCode = "Sorry, we are unable to update your mobile no."; break;
            case "UDS":
                responseCode = "Device id updated successfully"; break;
            case "UDF":
                responseCode = "Device id updation failed";break;
            case "BPS":
                responseCode = "Customer profile blocked successfully"; break;
            case "BPF":
                responseCode = "Sorry, we are unable to block your profile. Please try again later "; break;
            case "FAS":
                responseCode = "Account list fetched successfully"; break;
            case "FAF":
                responseCode = "Account list not available"; break;
            // "DRS" and "DRF" form a success and failure pair, as do most neighbouring codes
            // ending in S and F; each side is a separate case, so editing one leaves the other
            // unchanged.
            case "DRS":
                responseCode = "Your profile has been inactivated successfully."; break;
            case "DRF":
                responseCode = "Sorry, we are unable to de register your profile. Please try again later."; break;
            case "DLS":
                responseCode = "Dispute list retrieved successfully"; break;
            case "DLF":
                responseCode = "Dispute list not available";break;
            case "CLS":
                responseCode = "Collect transaction list retrieved successfully"; break;
            case "CLF":
                responseCode = "No collect request available";break;
            case "THS":
                responseCode = "Transaction details retrieved successfully"; break;
            case "THF":
                responseCode = "No transaction history available";break;
            case "SQS":
                responseCode = "Security question list retrieved successfully";break;
            case "SQF":
                responseCode = "Fail to retrieved Security question list";break;
            case "BNS":
                responseCode = "Bank list retrieved successfully";break;
            case "BNF":
                responseCode = "Fail to retrieved bank  list";break;
            case "TE":
                responseCode = "We are unable to connect at the moment. Please try again later.";break;
            case "ORS":
                responseCode = "OTP request initiated recessfully";break;
            case "ORF":
                responseCode = "We are unable to send OTP to your no. Please try again later "; break;
            case "MSS":
                responseCode = "MPIN set successfully"; break;
            case "MSF":
                responseCode = "Fail to set MPIN"; break;
            case "CIS":
                responseCode = "Change MPIN request initiated successfully'";break;
            case "CIF":
                responseCode = "Fail to initiate change MPIN request";break;
            case "CMS":
                responseCode = "MPIN changed successfully"; break;
            case "CMF":
                responseCode = "Fail to change MPIN";break;
            case "BIS":
                responseCode = "Balance enquiry request initiated successfully";break;
            // "BIF" and "BEF" carry the same sentence in two separate cases; changing that wording
            // means editing both lines.
            case "BIF":
                responseCode = "We are not able to fetch your account balance";break;
            case "BES":
                responseCode = "Account balance retried successfully"; break;
            case "BEF":
                responseCode = "We are not able to fetch your account balance";break;
            case "RM":
                responseCode = "Please enter a valid MPIN "; break;
            case "XL":
                responseCode = "Please make sure your card is valid"; break;
            case "XR":
                responseCode = "Restricted Card"; break;
            case "ZA":
                responseCode = "INVALID MERCHANT( ACQUIRING BANK)"; break;
            case "ZB":
                responseCode = "INVALID MERCHANT  (PAYEE PSP)"; break;
            // The numeric codes are matched as strings, so "14" matches but "014" or " 14" does
            // not and would be returned as given.
            case "14":
                responseCode = "INVALID BENEFICIARY CREDENTIALS"; break;
            case "15":
                responseCode = "ISSUER NOT LIVE ON UPI";break;
            case "17":
                responseCode = "TRANSACTION CANCELLED BY CUSTOMER";break;
            case "Z9":
                responseCode = "Your transaction has been declined due to insufficient balance.";break;
            // Both "K1" and "K1 " with a trailing space reach this message. No other code here is
            // trimmed, so this pair is the only place a trailing space still matches.
            case "K1":
            case "K1 ":
                responseCode = "SUSPECTED FRAUD, DECLINE / TRANSACTIONS DECLINED BASED ON RISK SCORE BY REMITTER"; break;
            // "Z8" and "ZU" show the same limit message, as separate cases; editing one leaves the
            // other unchanged.
            case "Z8":
                responseCode = "You have exceeded your transaction limit"; break;
            case "63":
                responseCode = "SECURITY VIOLATION(DIGITAL SIGNATURE MIS MATCH)"; break;
            case "Z7":
                responseCode = "EXCEEDS TRANSACTION FREQUENCY LIMIT (REMITTER)"; break;
            case "68":
                responseCode = "ACQUIRER TIME-OUT";break;
            // Unlike the "K1" pair, "Z6" and "Z6 " with a trailing space get different texts: the
            // plain code gets the sentence-case message and the spaced one gets the upper-case
            // text below.
            case "Z6":
                responseCode = "Your transaction has failed due to excessive PIN tries"; break;
            case "Z6 ":
                responseCode = "NUMBER OF PIN TRIES EXCEEDED"; break;
            // "ZC" and "94" show the same text as separate cases, so both need editing to change
            // it.
            case "ZC":
                responseCode = "ACQUIRER/BENEFICIARY UNAVAILABLE";break;
            case "94":
                responseCode = "ACQUIRER/BENEFICIARY UNAVAILABLE";break;
            case "UA":
                responseCode = "PSP NOT SUPPORTED BY UPI";break;
            case "UX":
                responseCode = "EXPIRED UPI ID";break;
            case "UP":
                responseCode = "PSP TIME-OUT";break;
            case "UT":
                responseCode = "UPI ISSUER TIMEOUT";break;
            case "ZM":
                responseCode = "You have entered an invalid MPIN";break;
            case "ZD":
                responseCode = "VALIDATION ERROR"; break;
            case "ZE":
                responseCode = "TRANSACTION NOT PERMITTED TO VPA";break;
            case "ZF":
                responseCode = "TRANSACTION NOT PERMITTED TO DEVICE";break;
            case "ZG":
                responseCode = "Your transaction is declined due to restricted VPA"; break;
            case "ZH":
                responseCode = "INVALID UPI ID";break;
            case "ZI":
                responseCode = "SUSPECTED FRAUD, DECLINE / TRANSACTIONS DECLINED BASED ON RISK SCORE BY BENEFICIARY"; break;
            case "ZJ":
                responseCode = "BENEFICIARY OR ACQUIRING SWITCH IS INOPERATIVE/NODE OFFLINE"; break;
            case "ZK":
                responseCode = "REMITTER SWITCH IS INOPERATIVE /NODE OFFLINE"; break;
            case "ZL":
                responseCode = "RECEIVED LATE RESPONSE";break;
            case "ZU":
                responseCode = "You have exceeded your transaction limit";break;
            case "ZN":
                responseCode = "FUNCTIONALITY NOT YET AVAILABLE FOR MERCHANT THROUGH THE ACQUIRING BANK";break;
            case "ZO":
                responseCode = "FUNCTIONALITY NOT YET AVAILABLE FOR CUSTOMER THROUGH THE PAYEE PSP"; break;
            case "ZP":
                responseCode = "BANKS AS BENEFICIARY NOT LIVE ON PARTICULAR TXN TYPE";break;
            case "ZQ":
                responseCode = "UNABLE TO PROCESS REVERSAL";break;
            case "ZR":
                responseCode = "INVALID / INCORRECT OTP";break;
            case "ZS":
                responseCode = "OTP EXPIRED";break;
            case "ZT":
                responseCode = "OTP TRANSACTION LIMIT EXCEEDED";break;
            case "ZV":
                responseCode = "INVALID OTP";break;
            // Codes from here down in the X and Y series mostly come in remitter and beneficiary
            // pairs, and the side is carried only in the bracketed suffix of each message.
            case "ZY":
                responseCode = "INACTIVE OR DORMANT ACCOUNT (BENEFICIARY)";break;
            case "XB":
                responseCode = "INVALID TRANSACTION OR IF MEMBER IS NOT ABLE TO FIND ANY APPROPRIATE RESPONSE CODE (REMITTER)";break;
            case "XC":
                responseCode = "INVALID TRANSACTION OR IF MEMBER IS NOT ABLE TO FIND ANY APPROPRIATE RESPONSE CODE (BENEFICIARY)";break;
            case "XD":
                responseCode = "INVALID AMOUNT (REMITTER)";break;
            case "XE":
                responseCode = "INVALID AMOUNT (BENEFICIARY)";break;
            case "XF":
                responseCode = "FORMAT ERROR (INVALID FORMAT) (REMITTER)";break;
            case "XG":
                responseCode = "FORMAT ERROR (INVALID FORMAT) (BENEFICIARY)";break;
            case "XH":
                responseCode = "MPIN not set yet. Kindly set your MPIN and try again."; break;
            case "XI":
                responseCode = "ACCOUNT DOES NOT EXIST (BENEFICIARY)";break;
            // "XJ" and "XK" share their text but are separate cases, so a change to one message
            // does not carry over to the other.
            case "XJ":
                responseCode = "REQUESTED FUNCTION NOT SUPPORTED";break;
            case "XK":
                responseCode = "REQUESTED FUNCTION NOT SUPPORTED";break;
            case "XM":
                responseCode = "EXPIRED CARD, DECLINE (BENEFICIARY)";break;
            case "XN":
                responseCode = "NO CARD RECORD (REMITTER)";break;
            case "XO":
                responseCode = "NO CARD RECORD (BENEFICIARY)";break;
            case "XP":
                responseCode = "TRANSACTION NOT PERMITTED TO CARDHOLDER (REMITTER)";break;
            case "XQ":
                responseCode = "TRANSACTION NOT PERMITTED TO CARDHOLDER (BENEFICIARY)";break;
            case "XS":
                responseCode = "RESTRICTED CARD, DECLINE  (BENEFICIARY)";break;
            case "XT":
                responseCode = "CUT-OFF IS IN PROCESS (REMITTER)";break;
            case "XU":
                responseCode = "CUT-OFF IS IN PROCESS (BENEFICIARY)";break;
            case "XV":
                responseCode = "TRANSACTION CANNOT BE COMPLETED. COMPLIANCE VIOLATION (REMITTER)";break;
            case "XW":
                responseCode = "TRANSACTION CANNOT BE COMPLETED. COMPLIANCE VIOLATION (BENEFICIARY)";break;
            case "XX":
                responseCode = "NO FINANCIAL ADDRESS RECORD FOUND";break;
            case "XY":
                responseCode = "REMITTER CBS OFFLINE";break;
            case "Y1":
                responseCode = "Your transaction is declined since beneficiary bank is offline"; break;
            case "YA":
                responseCode = "LOST OR STOLEN CARD (REMITTER)";break;
            case "YB":
                responseCode = "LOST OR STOLEN CARD (BENEFICIARY)";break;
            case "YC":
                responseCode = "DO NOT HONOUR (REMITTER)";break;
            case "YD":
                responseCode = "DO NOT HONOUR (BENEFICIARY)";break;
            case "YE":
                responseCode = "Your account is blocked."; break;
            case "YF":
                responseCode = "Your transaction is declined since beneficiary account is blocked "; break;
            case "YG":
                responseCode = "MERCHANT ERROR (PAYEE PSP)";break;
            case "YH":
                responseCode = "MERCHANT ERROR (ACQUIRING BANK)";break;
            case "YI":
                responseCode = "INVALID RESPONSE CODE";break;
            case "32":
                responseCode = "PARTIAL REVERSAL"; break;
            case "21":
                responseCode = "NO ACTION TAKEN (FULL REVERSAL)"; break;
            // "AM" and "XH" ask the user to set an MPIN with slightly different wording, each in
            // its own case.
            case "AM":
                responseCode = "Your MPIN is not set.Kindly set your MPIN and try again."; break;
            case "ISA":
                responseCode = "Incorrect security answer."; break;
            case "AG":
                responseCode = "We are unable to find any account connected to this bank"; break;
            // The "U" codes run from "U01" to "U70" in order; a code beyond this range, such as
            // "U71", has no case and is returned unchanged.
            case "U01":
                responseCode = "The request is duplicate";break;
            case "U02":
                responseCode = "Amount CAP is exceeded";break;
            case "U03":
                responseCode = "Net debit CAP is exceeded";break;
            case "U04":
                responseCode = "Request is not found";break;
            case "U05":
                responseCode = "Formation is not proper";break;
            case "U06":
                responseCode = "Transaction ID is mismatched";break;
            case "U07":
                responseCode = "Validation error";break;
            case "U08":
                responseCode = "System exception";break;
            case "U09":
                responseCode = "ReqAuth Time out for PAY";break;
            case "U10":
                responseCode = "Illegal operation";break;
            case "U11":
                responseCode = "Credentials is not present";break;
            case "U12":
                responseCode = "Amount or currency mismatch";break;
            case "U13":
                responseCode = "External error";break;
            case "U14":
                responseCode = "Encryption error";break;
            case "U15":
                responseCode = "Checksum failed";break;
            case "U16":
                responseCode = "Risk threshold exceeded";break;
            case "U17":
                responseCode = "PSP is not registered";break;
            case "U18":
                responseCode = "Request authorisation acknowledgement is not received";break;
            case "U19":
                responseCode = "Request authorisation is declined";break;
            case "U20":
                responseCode = "Request authorisation timeout";break;
            case "U21":
                responseCode = "Request authorisation is not found";break;
            // The "CM" codes from "U22" to "U25" form a group of four: declined, timeout,
            // acknowledgement missing and URL missing.
            case "U22":
                responseCode = "CM request is declined";break;
            case "U23":
                responseCode = "CM request timeout";break;
            case "U24":
                responseCode = "CM request acknowledgement is not received";break;
            case "U25":
                responseCode = "CM URL is not found";break;
            case "U26":
                responseCode = "PSP request credit pay acknowledgement is not received";break;
            case "U27":
                responseCode = "No response from PSP";break;
            case "U28":
                responseCode = "PSP not available";break;
            case "U29":
                responseCode = "Address resolution is failed";break;
            case "U30":
                responseCode = "Debit has been failed";break;
            case "U31":
                responseCode = "Credit has been failed";break;
            case "U32":
                responseCode = "Credit revert has been failed";break;
            case "U33":
                responseCode = "Debit revert has been failed";break;
            case "U34":
                responseCode = "Reverted";break;
            case "U35":
                responseCode = "Response is already been received";break;
            case "U36":
                responseCode = "Request is already been sent";break;
            case "U37":
                responseCode = "Reversal has been sent";break;
            case "U38":
                responseCode = "Response is already been sent";break;
            case "U39":
                responseCode = "Transaction is already been failed";break;
            case "U40":
                responseCode = "IMPS processing failed in UPI";break;
            case "U41":
                responseCode = "IMPS is signed off";break;
            case "U42":
                responseCode = "IMPS transaction is already been processed";break;
            case "U43":
                responseCode = "IMPS is declined";break;
            case "U44":
                responseCode = "Form has been signed off";break;
            case "U45":
                responseCode = "Form processing has been failed in UPI";break;
            case "U46":
                responseCode = "Request credit is not found";break;
            case "U47":
                responseCode = "Request debit is not found";break;
            case "U48":
                responseCode = "Transaction is id not present";break;
            case "U49":
                responseCode = "Request message id is not present";break;
            case "U50":
                responseCode = "IFSC is not present";break;
            case "U51":
                responseCode = "Request refund is not found";break;
            case "U52":
                responseCode = "PSP orgId not found";break;
            case "U53":
                responseCode = "PSP Request Pay Debit Acknowledgement not received";break;
            case "U54":
                responseCode = "Transaction Id or Amount in credential block does not match with that in ReqPay";break;
            case "U55":
                responseCode = "Message integrity failed due to orgid mismatch";break;
            case "U56":
                responseCode = "Number of Payees differs from original request";break;
            case "U57":
                responseCode = "Payee Amount differs from original request";break;
            case "U58":
                responseCode = "Payer Amount differs from original request";break;
            case "U59":
                responseCode = "Payee Address differs from original request";break;
            case "U60":
                responseCode = "Payer Address differs from original request";break;
            case "U61":
                responseCode = "Payee Info differs from original request";break;
            case "U62":
                responseCode = "Payer Info differs from original request";break;
            case "U63":
                responseCode = "Device registration failed in UPI";break;
            case "U64":
                responseCode = "Data tag should contain 4 parts during device registration";break;
            case "U65":
                responseCode = "Creds block should contain correct elements during device registration";break;
            // "U66" is the only "U" message that tells the user what to do next; the rest only
            // state the failure.
            case "U66":
                responseCode = "Device fingerprint mismatch. Clear the cache and try again";break;
            case "U67":
                responseCode = "Debit TimeOut"; break;
            case "U68":
                responseCode = "Credit TimeOut"; break;
            case "U69":
                responseCode = "Collect Expired"; break;
            // Last case in the switch. Control reaches the return below from a break or, for an
            // unmatched code, by falling off the end of the switch with the parameter unchanged.
            case "U70":
                responseCode = "Received Late Response"; break;
        }
        // The caller gets one String either way: a message, or for an unknown code like "QQ" the
        // input "QQ" itself. A caller that needs to tell the two apart must compare the result
        // with the code it passed in.
        return responseCode;
    }
}
