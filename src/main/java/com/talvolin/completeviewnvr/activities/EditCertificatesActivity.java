/*
 * Lists the entries of the trusted certificate store loaded through CertificateManager, labelled
 * by each certificate's subject common name, and lets the user inspect or delete them. onCreate
 * loads the store into certificateStore and builds certificateItems from its aliases; an empty
 * list ends the activity with a toast. Tapping an item opens an info dialog whose Delete button
 * leads to a confirmation. Choosing No there returns to the info dialog. Choosing Yes removes the
 * alias from the store, saves it and drops the item. The ArrayAdapter wraps certificateItems
 * itself, so removing an item and calling notifyDataSetChanged refreshes the rows.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CertificateManager;
import com.talvolin.completeviewnvr.utils.X509CertificateHelper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

public class EditCertificatesActivity extends ListActivity {
	/**
	 * The same KeyStore object that was loaded is edited and saved again by deleteCertificate.
	 */
	private KeyStore certificateStore;
	private ArrayList<CertificateItem> certificateItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		certificateStore = CertificateManager.getInstance()
				.loadTrustedCertificateStore();
		loadCertificates();

		// loadCertificates never leaves the list null, even when the store throws, so this check
		// is always reached.
		if (certificateItems.size() == 0) {
			Toast.makeText(this, R.string.no_certificates, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			ArrayAdapter<CertificateItem> adapter = new ArrayAdapter<CertificateItem>(
					this, android.R.layout.simple_list_item_1, certificateItems);
			setListAdapter(adapter);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position matches certificateItems because the adapter wraps that list directly.
		final CertificateItem item = certificateItems.get(position);
		showCertificateInfoDialog(item);
	}

	private void showCertificateInfoDialog(final CertificateItem item) {
		String title = getResources().getString(R.string.certificate_info);
		String positive = getResources().getString(R.string.ok);
		String delete = getResources().getString(R.string.delete);

		String subject = getResources().getString(R.string.subject);
		String issuer = getResources().getString(R.string.issuer);
		String validFrom = getResources().getString(R.string.valid_from);
		String validTo = getResources().getString(R.string.valid_to);
		String signatureAlgorithm = getResources().getString(
				R.string.signature_algorithm);

		// build certificate information message
		X509Certificate certificate = item.getCertificate();
		// Each field goes on its own paragraph; the validity dates print through Date.toString.
		String message = subject + ": "
				+ certificate.getSubjectX500Principal().getName();
		message += "\n\n" + issuer + ": "
				+ certificate.getIssuerX500Principal().getName();
		message += "\n\n" + validFrom + ": " + certificate.getNotBefore();
		message += "\n\n" + validTo + ": " + certificate.getNotAfter();
		message += "\n\n" + signatureAlgorithm + ": "
				+ certificate.getSigAlgName();

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.drawable.ic_menu_about);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The negative button is labelled Delete and opens the confirmation rather than deleting
		// at once.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showConfirmDeleteCertificateDialog(item);
					}
				});
		dialog.show();
	}

	private void showConfirmDeleteCertificateDialog(final CertificateItem item) {
		String title = getResources().getString(R.string.warning);
		String positive = getResources().getString(R.string.yes);
		String negative = getResources().getString(R.string.no);
		String message = getResources().getString(
				R.string.confirm_certificate_delete);

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.drawable.ic_menu_about);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// delete certificate
						boolean deleted = deleteCertificate(item.getAlias());
						dialog.dismiss();
						String result;
						if (deleted) {
							result = getResources().getString(
									R.string.certificate_deleted);
							// CertificateItem does not override equals, so remove matches this
							// exact instance.
							certificateItems.remove(item);
							if (certificateItems.size() == 0) {
								Toast.makeText(EditCertificatesActivity.this,
										R.string.no_certificates,
										Toast.LENGTH_SHORT).show();
								finish();
								// Returning skips the result toast, since the no-certificates
								// toast is already showing and the activity is finishing.
								return;
							} else {
								BaseAdapter adapter = (BaseAdapter) getListAdapter();
								adapter.notifyDataSetChanged();
							}
						} else {
							result = getResources().getString(
									R.string.certificate_delete_failed);
						}
						Toast.makeText(EditCertificatesActivity.this, result,
								Toast.LENGTH_SHORT).show();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Reopening the info dialog makes No a step back rather than a plain
						// close.
						showCertificateInfoDialog(item);
					}
				});
		dialog.show();
	}

	/**
	 * The in-memory entry is removed before saving; if deleteEntry throws, the save is skipped and
	 * success stays false.
	 */
	private boolean deleteCertificate(String alias) {
		boolean success = false;
		try {
			certificateStore.deleteEntry(alias);
			CertificateManager.getInstance().saveTrustedCertificateStore(
					certificateStore);
			success = true;
		} catch (KeyStoreException e) {
		}

		return success;
	}

	/**
	 * Collections.list copies the alias enumeration into a list; on KeyStoreException any items
	 * already added are discarded, so onCreate sees an empty list and finishes.
	 */
	private void loadCertificates() {
		certificateItems = new ArrayList<CertificateItem>();
		try {
			ArrayList<String> aliases = Collections.list(certificateStore
					.aliases());
			for (String alias : aliases) {
				// The cast requires every stored certificate to be an X509Certificate; any other
				// type throws ClassCastException.
				X509Certificate certificate = (X509Certificate) certificateStore
						.getCertificate(alias);
				CertificateItem item = new CertificateItem(alias, certificate);
				certificateItems.add(item);
			}
		} catch (KeyStoreException e) {
			certificateItems = new ArrayList<CertificateItem>();
		}
	}

	private class CertificateItem {
		private String alias;
		private X509Certificate certificate;

		public CertificateItem(String alias, X509Certificate certificate) {
			this.alias = alias;
			this.certificate = certificate;
		}

		public String getAlias() {
			return alias;
		}

		public X509Certificate getCertificate() {
			return certificate;
		}

		@Override
		public String toString() {
			// ArrayAdapter with simple_list_item_1 shows toString, so this common name is the row
			// label.
			return X509CertificateHelper.getSubjectCommonName(certificate);
		}
	}
}
