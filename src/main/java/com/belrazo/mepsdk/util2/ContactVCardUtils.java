/*
 * Turns a device contact into a .vcf file under the app's data path, and opens vCards in another
 * app. saveContactVCard asks the contacts provider for the contact's own vCard export, parses it
 * with ez-vcard, shrinks a large photo and writes the file. If any step throws, it rebuilds the
 * card field by field with buildVCardFromContact from the same cursor. Both writers and shareVCard
 * name the file through buildVCardPath, so a card with the same formatted name overwrites the
 * earlier file.
 */
package com.belrazo.mepsdk.util2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.Address;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.ApplicationDelegate;

public class ContactVCardUtils {
    private static String TAG = "com.belrazo.mepsdk.Y0.s";

    /**
     * Returns the path of the written file, or null when the contact query gives no row. The
     * cursor is closed here, not by the caller.
     */
    public static String saveContactVCard(Context context, Uri contactUrl) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(contactUrl, null, null, null, null);
        String path = null;
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("lookup");
            String lookupKey = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            // Appending the lookup key to CONTENT_VCARD_URI asks the provider to export this one
            // contact as vCard text.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            AssetFileDescriptor fd = null;
            FileInputStream fis = null;
            try {
                // Opening with "r" gives a read-only descriptor. An exception anywhere in this
                // block sends control to the fallback.
                fd = resolver.openAssetFileDescriptor(uri, "r");
                fis = fd.createInputStream();

                // The whole vCard is read into a buffer.
                byte[] buffer = IOUtilsCompat.toByteArray(fis);
                int size = buffer.length;
                Log.d(TAG, "read size ={}", size);
                fis.close();
                // The bytes are decoded with the platform default charset, and only the first card
                // in the text is kept.
                String vcard = new String(buffer);
                VCard vc = Ezvcard.parse(vcard).first();
                path = buildVCardPath((String) vc.getFormattedName().getValue());
                List<Photo> photoList = vc.getPhotos();
                if (photoList != null && !photoList.isEmpty()) {
                    Photo photo = photoList.get(0);
                    ImageType contentType = (ImageType) photo.getContentType();
                    byte[] photoData = photo.getData();
                    Bitmap bm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                    // A photo wider or taller than 360 pixels is scaled to a 360 by 360 bound and
                    // re-encoded as PNG and labelled as PNG. Smaller photos are
                    // written unchanged.
                    if (bm.getWidth() > 360 || bm.getHeight() > 360) {
                        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bm, 360, 360);
                        byte[] pngBytes = BitmapUtils.toPngBytes(scaledBitmap);
                        photo.setData(pngBytes, ImageType.PNG);
                        if (scaledBitmap != null) {
                            scaledBitmap.recycle();
                        }
                    }
                    // The decoded bitmap served only for measuring, so it is recycled whether or
                    // not a scaled copy was made.
                    bm.recycle();
                }
                // append is false, so an existing file with the same name is replaced.
                try (FileOutputStream fos = new FileOutputStream(path, false)) {
                    vc.write(fos);
                }
                Log.d(TAG, vcard);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Upload contact error:", e);
                try {
                    // The fallback reads the cursor at the first row where moveToFirst left it.
                    // The cursor is then closed and nulled so the check after the try does not
                    // close it again, even if the fallback throws.
                    path = buildVCardFromContact(context, cursor);
                } finally {
                    cursor.close();
                    cursor = null;
                }
            } finally {
                // Both are closed here because an exception can skip the fis.close() above, and fd
                // is not closed anywhere else.
                IOUtilsCompat.closeQuietly(fd);
                IOUtilsCompat.closeQuietly(fis);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    /**
     * Writes the card to its named file and opens it with a VIEW intent of type text/x-vcard
     * through a provider URI. A null card does nothing.
     */
    public static void shareVCard(Activity context, VCard vCard) {
        if (vCard == null) {
            return;
        }
        String path = buildVCardPath((String) vCard.getFormattedName().getValue());
        File vcardFile = new File(path);
        try {
            vCard.write(vcardFile.toPath());
        } catch (IOException e) {
            // A write failure is printed and no viewer is started.
            e.printStackTrace();
            return;
        }
        Intent shareIntent = new Intent("android.intent.action.VIEW");
        Uri uri = FileUris.getProviderUri(context, vcardFile);
        shareIntent.setDataAndType(uri, "text/x-vcard");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 1 and 2 are Intent.FLAG_GRANT_READ_URI_PERMISSION and
            // FLAG_GRANT_WRITE_URI_PERMISSION, which let the receiving app open the provider URI.
            shareIntent.setFlags(1 | 2);
        }
        context.startActivity(shareIntent);
    }

    private static String buildVCardPath(String name) {
        // String.valueOf turns a null name into "null", and both separator forms become
        // underscores, so "Sales/East" is saved as Sales_East.vcf in the data directory.
        String fileName = String.valueOf(name).replace(File.separatorChar, '_').replace('/', '_') + ".vcf";
        return ApplicationDelegate.getBinderDataPath() + File.separator + fileName;
    }

    /**
     * Builds a vCard from a contacts cursor already positioned on a row. It reads _id and
     * display_name, then queries photo, organization, phones, emails and postal addresses by that
     * id. It writes the card to the named file and returns the path; write errors are only
     * printed, so the path comes back even if no file was written.
     */
    public static String buildVCardFromContact(Context context, Cursor contactCursor) {
        ContentResolver cr = context.getContentResolver();
        int idIndex = 0;
        int nameIndex = 0;
        // Column indexes are looked up only when the cursor has rows; otherwise they stay 0.
        if (contactCursor.getCount() > 0) {
            idIndex = contactCursor.getColumnIndex("_id");
            nameIndex = contactCursor.getColumnIndex("display_name");
        }
        VCard vc = new VCard();

        String id = contactCursor.getString(idIndex);
        String name = contactCursor.getString(nameIndex);

        StructuredName structuredName = new StructuredName();
        // The whole display name goes into the given-name part, and no family name is split off.
        structuredName.setGiven(name);
        vc.setStructuredName(structuredName);

        FormattedName fn = new FormattedName(name);
        vc.addFormattedName(fn);
        String path = buildVCardPath(name);

        // photo
        Cursor photoCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(id)}, null);
        // Only the first photo row is used, and its bytes are labelled JPEG without checking their
        // format.
        if (photoCursor != null) {
            if (photoCursor.getCount() > 0) {
                photoCursor.moveToFirst();
                int columnIndex = photoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                if (columnIndex >= 0) {
                    byte[] photoData = photoCursor.getBlob(columnIndex);
                    vc.addPhoto(new Photo(photoData, ImageType.JPEG));
                }
            }
            photoCursor.close();
        }

        // organize and title
        Cursor cursorOrg = cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                null);
        // Only the first organization row is read, and a missing company or title column yields
        // null values in the card.
        if (cursorOrg.moveToFirst()) {
            int companyIndex = cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);

            String company = companyIndex >= 0 ? cursorOrg.getString(companyIndex) : null;

            int titleIndex = cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);

            String title = titleIndex >= 0 ? cursorOrg.getString(titleIndex) : null;

            Organization organization = new Organization();
            // The company string is the only organization value added, and the title becomes a
            // separate ROLE property.
            organization.getValues().add(company);
            vc.addOrganization(organization);

            vc.addRole(new Role(title));
        }
        cursorOrg.close();

        // Get all phone numbers.
        Cursor cursorPhone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + '=' + id, null, null);

        int phoneIndex = 0;
        int phoneTypeIndex = 0;

        if (cursorPhone.getCount() > 0) {
            phoneIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneTypeIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        }
        // moveToNext starts before the first row, so every phone row of the contact is visited and
        // each adds one TEL property.
        while (cursorPhone.moveToNext()) {
            String phoneString = cursorPhone.getString(phoneIndex);
            int phoneType = cursorPhone.getInt(phoneTypeIndex);
            // Home and work keep their type; every other phone type is stored as a cell number.
            TelephoneType telephoneType = TelephoneType.CELL;
            switch (phoneType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    telephoneType = TelephoneType.HOME;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    telephoneType = TelephoneType.CELL;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    telephoneType = TelephoneType.WORK;
                    break;
            }
            VCardParameters parameters = new VCardParameters();
            // The TYPE parameter takes the type's text value, such as home, cell or work.
            parameters.setType(telephoneType.getValue());
            Telephone telephone = new Telephone(phoneString);
            telephone.setParameters(parameters);

            vc.addTelephoneNumber(telephone);
        }

        cursorPhone.close();
        // email
        Cursor cursorEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + '=' + id, null, null);

        int emailIndex = 0;
        int emailTypeIndex = 0;
        if (cursorEmail.getCount() > 0) {
            emailIndex = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            emailTypeIndex = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
        }
        while (cursorEmail.moveToNext()) {
            String emailString = cursorEmail.getString(emailIndex);
            int emailType = cursorEmail.getInt(emailTypeIndex);
            // Email types other than TYPE_HOME and TYPE_WORK are stored as WORK.
            EmailType fieldEmailType = EmailType.WORK;
            switch (emailType) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                    fieldEmailType = EmailType.HOME;
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    fieldEmailType = EmailType.WORK;
                    break;
            }

            // addEmail takes the mapped type directly, and each email row becomes one EMAIL
            // property.
            vc.addEmail(emailString, fieldEmailType);
        }
        cursorEmail.close();
        // address
        Cursor cursorAddress = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + '=' + id, null, null);

        int addressIndex = 0;
        int addressTypeIndex = 0;
        if (cursorAddress.getCount() > 0) {
            addressIndex = cursorAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
            addressTypeIndex = cursorAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        }

        while (cursorAddress.moveToNext()) {
            String addressString = cursorAddress.getString(addressIndex);
            int addressType = cursorAddress.getInt(addressTypeIndex);
            // Address types other than TYPE_HOME and TYPE_WORK are stored as WORK. The formatted address goes
            // whole into the street field.
            AddressType addType = AddressType.WORK;
            switch (addressType) {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    addType = AddressType.HOME;
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    addType = AddressType.WORK;
                    break;
            }
            VCardParameters parameters = new VCardParameters();
            parameters.setType(addType.getValue());
            Address address = new Address();
            // Home or work is carried on the address with the same TYPE parameter pattern as for
            // phones.
            address.setParameters(parameters);
            address.setStreetAddress(addressString);
            vc.addAddress(address);

        }
        cursorAddress.close();
        try {
            // The card is written whole after all queries, replacing any file with the same name.
            try (FileOutputStream fos = new FileOutputStream(path, false)) {
                vc.write(fos);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }
}
