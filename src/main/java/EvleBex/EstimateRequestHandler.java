/*
 * Copies an estimate between a flat, column-keyed request context and a TxnRequest, in both
 * directions. The apply methods read header values, numbered line items and custom fields from the
 * context and write them onto the transaction. fillResponseRows writes the transaction back out as
 * result rows, picking one of three row shapes from the outputitem value. Request mode 1 is logged
 * as an update: it edits the transaction's existing lines by line id, driven by item_behavior ADD,
 * DELETE or UPDATE. Mode 0 is logged as an add: it clears the line list and appends one line per
 * row. In mode 1, applyLineItems reads the transaction's current lines before changing them, so
 * the transaction must already hold them when it is called.
 */
package EvleBex;

import java.util.Vector;

/**
 * Holds the estimate-specific descriptor strings and the apply, fill and log steps, built on the
 * helpers inherited from BaseRequestHandler (formatDate, isSpecified, addLineItemGroup,
 * setAddressOutputs and others).
 */
public class EstimateRequestHandler extends BaseRequestHandler
{
	/**
	 * Built once, when the class is initialised, by joining literal descriptors with the billing
	 * and shipping address descriptors and the shared item and general specs. A trailing # marks a
	 * per-line column that repeats once for each line item or linked transaction.
	 */
	public static String outputSpec =
		"<output name=referencenumber                desc='Transaction reference number.'/>" +
		"<output name=id                       desc='Transaction ID.'/>" +
		"<output name=customername             desc='Customer name this transaction is recorded under.'/>" +
		"<output name=customerid               desc='Customer name this transaction is recorded under.'/>" +
		"<output name=date                     desc='Transaction date.'/>" +
		"<output name=memo                     desc='Memo regarding this transaction.'/>" +
		"<output name=totalamount              desc='Total amount for this transaction.'/>" +
		"<output name=message                  desc='Message to customer.'/>" +
		"<output name=messageid                desc='Message to customer.'/>" +
		"<output name=salesrep             desc='Reference to (initials of) sales rep.'/>" +
		"<output name=salesrepid               desc='Reference to (initials of) sales rep.'/>" +
		"<output name=class                    desc='A reference to the class of transaction.'/>" +
		"<output name=classid                  desc='A reference to the class of transaction.'/>" +
		"<output name=fob                      desc='Freight on board.'/>" +
		"<output name=other                    desc='Other field for any extra data on the estimate.'/>" +
		outputAddressSpec( "billing", "Estimate", "billing " ) +
		outputAddressSpec( "shipping", "Estimate", "shipping " ) +
		"<output name=subtotal                 desc='Gross subtotal. This does not include tax/amount already paid.'/>" +
		"<output name=tax                      desc='Total sales tax applied to this transaction.'/>" +
		"<output name=taxitem                 desc='The agency or group sales tax is paid to.'/>" +
		"<output name=taxitemid               desc='The agency or group sales tax is paid to.'/>" +
		"<output name=exchangerate             desc='Indicates the exchange rate for the transaction.'/>" +
		"<output name=taxpercent               desc='Percentage charged for sales tax.'/>" +
		"<output name=itemcount               desc='The count of line items.'/>" +
		"<output name=itemid#                 desc='The item identifier.'/>" +
		"<output name=itemlineid#             desc='The line id of the item. This lineId can be used to update this item.'/>" +
		"<output name=itemunitofmeasure#      desc='Unit of measure describing the Quantity.'/>" +
		"<output name=itemclass#              desc='Reference to the class of the item.'/>" +
		"<output name=itemclassid#            desc='Reference to the class of the item.'/>" +
		"<output name=itemservicedate#        desc='For Items that represent a service, ServiceDate refers to the date of service.'/>" +
		"<output name=itemoverrideaccount#    desc='An account which will override the default account for the line item.'/>" +
		"<output name=itemoverrideaccountid#  desc='An account which will override the default account for the line item.'/>" +
		"<output name=itemratepercent#        desc='A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>" +
		"<output name=itemname#               desc='The item name.'/>" +
		"<output name=itemid#                 desc='The item name.'/>" +
		"<output name=itemgroup#              desc='Item group name. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemgroupid#            desc='Item group name. Reference to a group of line items this item is part of.'/>" +
		"<output name=itemdescription#        desc='A description of the item.'/>" +
		"<output name=itemquantity#           desc='The quantity of the Item or ItemGroup specified in this line.'/>" +
		"<output name=itemrate#               desc='The unit rate charged for this item.'/>" +
		"<output name=itemtaxcode#            desc='Sales tax information for this item (taxable or non-taxable).'/>" +
		"<output name=itemtaxcodeid#          desc='Sales tax information for this item (taxable or non-taxable).'/>" +
		"<output name=itemamount#             desc='Total amount for this item.'/>" +
		"<output name=itemmarkuprate#         desc='Item markup rate, to be applied over the base purchase cost.'/>" +
		"<output name=itemmarkupratepercent#  desc='Item markup rate, to be applied over the base purchase cost.'/>" +
		"<output name=itemother1#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
		"<output name=itemother2#             desc='Standard QuickBooks Custom Field available for transaction line items.'/>" +
		"<output name=iteminventorysiteid#    desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +
		"<output name=iteminventorysitename#  desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +
        sharedItemOutputSpec + "<output name=transactionid#                   desc='ID of a linked transaction.'/>" +
		"<output name=transactiontype#                 desc='Type of a linked transaction.'/>" +
		"<output name=transactionreferencenumber#            desc='Reference number of a linked transaction.'/>" +
		"<output name=transactionlinktype#             desc='Indicates the nature of a link between the transactions (based on amount value or quantity).'/>" +
		"<output name=transactionamount#               desc='Amount of a linked transaction.'/>" +
		"<output name=transactiondate#                 desc='Date of a linked transaction.'/>" +
		"<output name=template                 desc='Template used by this transaction.'/>" +
		"<output name=templateid               desc='Template used by this transaction.'/>" +
		"<output name=isactive                 desc='Whether or not the estimate is active.'/>" +
		"<output name=istobeemailed            desc='Whether or not this email is to be emailed.'/>" +
		"<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
		"<output name=ponumber                 desc='The purchase order number.'/>" +
		"<output name=terms                    desc='A reference to terms of payment, predefined within QuickBooks.'/>" +
		"<output name=termsid                  desc='A reference to terms of payment, predefined within QuickBooks.'/>" +
		"<output name=duedate                  desc='Date when credit is due.'/>" +
		"<output name=customersalestaxname     desc='Name of the sales tax associated with the customer.'/>" +
		"<output name=customersalestaxid       desc='Id of the sales tax associated with the customer.'/>" +
		"<output name=timecreated              desc='The time the estimate was created.'/>" +
		"<output name=timemodified             desc='The time the estimate was modified.'/>" +
		"<output name=txnnumber                desc='The transaction number.'/>" +
		"<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>" +
		sharedOutputSpec;

	//==========================================================================
	protected String getInputFields()
	//==========================================================================
	{
		// Built on each call, because getRequestMode() decides two entries: itemlineid# and
		// item_behavior# are listed only in mode 1, the only mode in which applyLineItems reads
		// them.
		return
			"<input name=ponumber             desc='The Purchase Order number.'/>" +
			"<input name=terms                     desc='Terms of payment, predefined within QuickBooks (in Terms List).'/>" +
			"<input name=termsid                   desc='Terms of payment, predefined within QuickBooks (in Terms List).'/>" +
			"<input name=duedate                   desc='Date when credit is due (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
			"<input name=date                      desc='Transaction date (in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy, or MM/dd/yyyy format).'/>" +
			inputAddressSpec( "billing", "Estimate", "billing " ) +
			inputAddressSpec( "shipping", "Estimate", "shipping " ) +
			"<input name=memo                      desc='Memo regarding this transaction.'/>" +
			"<input name=fob                       desc='Freight on board.'/>" +
			"<input name=other                     desc='Other field for any extra data on the estimate.'/>" +
			"<input name=isactive                  desc='Boolean indicating whether this object is currently enabled for use by QuickBooks.' />" +
			"<input name=istobeemailed             desc='Whether or not this email is to be emailed.'/>" +
			"<input name=istaxincluded             desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>" +
			"<input name=taxitem                   desc='The agency or group sales tax is paid to.'/>" +
			"<input name=taxitemid                 desc='The agency or group sales tax is paid to.'/>" +
			"<input name=message                   desc='Message to vendor/customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>" +
			"<input name=messageid                 desc='Message to vendor/customer to appear in the invoice/salesreceipt/creditmemo. This must exist in QuickBooks (in Customer Message list).'/>" +
			"<input name=salesrep                  desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +
			"<input name=salesrepid                desc='Reference to (initials of) sales rep. This must exist in QuickBooks (in Sales Rep List).'/>" +
			"<input name=class                     desc='A reference to the class of transaction.'/>" +
			"<input name=classid                   desc='A reference to the class of transaction.'/>" +
			"<input name=template                  desc='Template used by this transaction.'/>" +
			"<input name=templateid                desc='Template used by this transaction.'/>" +
	        "<input name=includelinkedtxns         desc='Indicates whether to include linked transactions in the response.' />" +
			"<input name=itemname#                 desc='Item name. Item must exist in QuickBooks (in Item list).'/>" +
			"<input name=itemid#                   desc='Item name. Item must exist in QuickBooks (in Item list).'/>" +
			"<input name=itemunitofmeasure#        desc='Unit of measure describing the Quantity. Requires QuickBooks 2008 or higher.'/>" +
			"<input name=itemratepercent#          desc='A markup or discount percentage. If RatePercent is specified instead of Rate, then this line item represents a percentage markup or discount, to be applied to the previous Item or Item group.'/>" +
			"<input name=itemclass#                desc='Reference to the class of the item.'/>" +
			"<input name=itemclassid#              desc='Reference to the class of the item.'/>" +
			"<input name=itemservicedate#          desc='For Items that represent a service, ServiceDate refers to the date of service.'/>" +
			"<input name=itemoverrideaccount#      desc='An account which will override the default account for the line item.'/>" +
			"<input name=itemoverrideaccountid#    desc='An account which will override the default account for the line item.'/>" +
			"<input name=itemgroup#                desc='Item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>" +
			"<input name=itemgroupid#              desc='Item group name. Reference to a group of line items this item is part of. This must exist in QuickBooks.'/>" +
			"<input name=itemdescription#          desc='A description of the item.'/>" +
			"<input name=itemrate#                 desc='The unit rate charged for this item. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
			"<input name=itemother1#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>" +
			"<input name=itemother2#               desc='Standard QuickBooks Custom Field available for transaction line items. Requires QBXML Version 6.0 or higher.'/>" +
			"<input name=iteminventorysiteid#      desc='The inventory site id of this item. This needs QBXML version at least 10.0.'/>" +
			"<input name=iteminventorysitename#    desc='The inventory site name of this item. This needs QBXML version at least 10.0.'/>" +
			"<input name=itemamount#               desc='Item amount. Enter in the form of dollars and cents (i.e. 1.00).'/>" +
			"<input name=itemtaxcode#              desc='Item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>" +
			"<input name=itemtaxcodeid#            desc='Item tax code name (TAX or NON or any other custom tax code the user has defined in QuickBooks).'/>" +
			"<input name=itemquantity#             desc='The quantity of the Item or ItemGroup specified in this line.'/>" +
			((getRequestMode() == 1) ? "<input name=itemlineid#                       desc='The line id of the item. This lineId used to update this item.' />" : "") +
			((getRequestMode() == 1) ? "<input name=item_behavior#  desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>" : "") +
			"<input name=itemmarkuprate#           desc='Item markup rate, to be applied over the base purchase cost.'/>" +
			"<input name=itemmarkupratepercent#    desc='Item markup rate, to be applied over the base purchase cost.'/>";
	}

	//==========================================================================
	protected void applyHeaderFields( RequestContext ctx, TxnRequest txn )
		throws QbException
	//==========================================================================
	{
		// Every failure inside the header copy, including a QbException thrown by a setter or by
		// formatDate, comes out of this method as a single QbRequestException wrapping the cause.
		try
		{
			// Most fields below are copied whenever the value is non-null, so an empty string is
			// passed through to the transaction. Only includelinkedtxns and isactive use isBlank,
			// so an empty value for those two is skipped.
			if( ctx.getValue( "referencenumber" ) != null )
				txn.setReferenceNumber( ctx.getValue( "referencenumber" ) );
			// Passed as a raw option string, so the text goes through exactly as the caller wrote
			// it, with no true/false conversion.
			if( !ValueUtil.isBlank( ctx.getValue( "includelinkedtxns" ) ) )
				txn.option( "IncludeLinkedTxns=" + ctx.getValue( "includelinkedtxns" ) );
			// Both dates go through formatDate before reaching the transaction. Any parse failure
			// is caught below and rethrown as a QbRequestException.
			if( ctx.getValue( "date" ) != null )
				txn.setTxnDate( formatDate( ctx.getValue( "date" ) ) );
			if( ctx.getValue( "duedate" ) != null )
				txn.setDueDate( formatDate( ctx.getValue( "duedate" ) ) );
			if( ctx.getValue( "terms" ) != null )
				txn.setTerms( ctx.getValue( "terms" ) );
			if( ctx.getValue( "termsid" ) != null )
				txn.setTermsId( ctx.getValue( "termsid" ) );
			if( ctx.getValue( "memo" ) != null )
				txn.setMemo( ctx.getValue( "memo" ) );
			if( ctx.getValue( "taxitem" ) != null )
				txn.setTaxItemName( ctx.getValue( "taxitem" ) );
			if( ctx.getValue( "taxitemid" ) != null )
				txn.setTaxItemId( ctx.getValue( "taxitemid" ) );
			// toBoolean falls back to false, so any non-blank text it does not recognise as true
			// clears the active flag rather than leaving it unchanged.
			if( !ValueUtil.isBlank( ctx.getValue( "isactive" ) ) )
				txn.setActive( ValueUtil.toBoolean( ctx.getValue( "isactive" ), false ) );
			if( ctx.getValue( "ponumber" ) != null )
				txn.setPoNumber( ctx.getValue( "ponumber" ) );
			// FOB, Other, class, template and exchange rate have no dedicated setters here and are
			// set as name=value options. The fill methods read them back through txn.option under
			// the same names, so those names must stay matched on both sides.
			if( ctx.getValue( "fob" ) != null )
				txn.option( "FOB=" + ctx.getValue( "fob" ) );
			if( ctx.getValue( "other" ) != null )
				txn.option( "Other=" + ctx.getValue( "other" ) );
			if( ctx.getValue( "message" ) != null )
				txn.setMessage( ctx.getValue( "message" ) );
			if( ctx.getValue( "messageid" ) != null )
				txn.setMessageId( ctx.getValue( "messageid" ) );
			if( ctx.getValue( "salesrep" ) != null )
				txn.setSalesRep( ctx.getValue( "salesrep" ) );
			if( ctx.getValue( "salesrepid" ) != null )
				txn.setSalesRepId( ctx.getValue( "salesrepid" ) );
			if( ctx.getValue( "class" ) != null )
				txn.option( "ClassName=" + ctx.getValue( "class" ) );
			if( ctx.getValue( "classid" ) != null )
				txn.option( "ClassId=" + ctx.getValue( "classid" ) );
			if( ctx.getValue( "template" ) != null )
				txn.option( "TemplateName=" + ctx.getValue( "template" ) );
			if( ctx.getValue( "templateid" ) != null )
				txn.option( "TemplateId=" + ctx.getValue( "templateid" ) );
			if( ctx.getValue( "exchangerate" ) != null )
				txn.option( "ExchangeRate=" + ctx.getValue( "exchangerate" ) );
			// boolText turns the caller's text into the option's boolean text, with false as the
			// default for unrecognised input. An empty string still reaches this call, because the
			// guard only checks for null.
			if( ctx.getValue( "istaxincluded" ) != null )
				txn.option( "IsTaxIncluded=" + ValueUtil.boolText( ctx.getValue( "istaxincluded" ), false ) );
			if( ctx.getValue( "istobeemailed" ) != null )
				txn.option( "IsToBeEmailed="
				    + ValueUtil.boolText( ctx.getValue( "istobeemailed" ), false ) );

		}
		catch ( Exception e )
		{
			// Wrapping keeps the method's declared QbException contract no matter what the calls
			// above throw.
			throw new QbRequestException( e );
		}
	}

	//==========================================================================
	protected void applyLineItems( RequestContext ctx, TxnRequest txn )
		throws QbException
	{
		//--------------------------------------------------------------------------
		// line ids present in the transaction before this update
		String[] originalLineIds = null;
		// Holds one LineItemGroup for each existing line that has a group id, and possibly more
		// added by addLineItemGroup during the row loop. After the loop each entry is either
		// linked to its existing line or appended as a new line.
		Vector groups = new Vector();
		//--------------------------------------------------------------------------
		int count = 0;
		// In mode 1 the row count is the number of item_behavior values, so a row with no behavior
		// value at the end is not visited. In mode 0 it is derived from the column metadata below.
		if( getRequestMode() == 1 )
		{
			// This snapshot of line ids is taken before any row is applied. The absent-line
			// cleanup compares against the transaction as it was, not as it is being edited.
			originalLineIds = new String[txn.getItemCount()];

			for( int index = 0; index < txn.getItemCount(); index++ )
			{
				originalLineIds[index] = txn.getLineItemId( index );
				// A group line is rebuilt as a LineItemGroup from the line's custom fields, so the
				// post-loop pass can write its value back through setLinkedItemName.
				if( !ValueUtil.isBlank( txn.getItemGroupId( index ) ) )
				{
					LineItemGroup lig = new LineItemGroup();
					lig.setType( 2 );
					lig.setDefaults( txn.getDefaults() );
					lig.setCustomFields( txn.getItemCustomFields( index ) );
					groups.add( lig );
				}
			}
			// Rows past this count are never read, even if they carry other item columns.
			count = ctx.getCount( "item_behavior" );
		}
		else if( getRequestMode() == 0 )
		{
			// Mode 0 has no behavior column to count, so the count is the largest index that
			// getIndex reports for any column matching item*. For example, if the largest index is
			// 3, rows 0, 1 and 2 are read. With no item columns the count stays 0 and no lines are
			// added.
			ColumnMetadata metadata = ctx.getColumnMetadata();
			String[] names = metadata.findNames( "item*" );
			count = 0;
			for( int index = 0; index < names.length; index++ )
			{
				if( metadata.getIndex( names[index] ) > count )
					count = metadata.getIndex( names[index] );
			}
			// Existing lines are discarded, so in mode 0 every line comes only from this request's
			// rows.
			txn.clearItems();
		}

		// requestedLineIdsStr is the comma-terminated list that the deleteabsentlines pass
		// searches. For example, rows naming lines A and C leave it as "A,C,".
		Vector requestedLineIds = new Vector();
		String requestedLineIdsStr = "";

		// Each pass reads row i of every per-line column. An absent column gives null, which the
		// isBlank and isSpecified checks below treat as not given.
		for( int i = 0; i < count; i++ )
		{
			String lineId = ctx.getValue( "itemlineid", i );
			String itemUOM = ctx.getValue( "itemunitofmeasure", i );
			String itemClass = ctx.getValue( "itemclass", i );
			String itemClassId = ctx.getValue( "itemclassid", i );
			String itemServiceDate = ctx.getValue( "itemservicedate", i );
			String itemOverrideAccount = ctx.getValue( "itemoverrideaccount", i );
			String itemOverrideAccountId = ctx.getValue( "itemoverrideaccountid", i );
			String itemRatePercent = ctx.getValue( "itemratepercent", i );
			String itemName = ctx.getValue( "itemname", i );
			String itemId = ctx.getValue( "itemid", i );
			String itemGroupName = ctx.getValue( "itemgroup", i );
			String itemGroupId = ctx.getValue( "itemgroupid", i );
			String itemDescription = ctx.getValue( "itemdescription", i );
			String itemQuantity = ctx.getValue( "itemquantity", i );
			String itemRate = ctx.getValue( "itemrate", i );
			// A trailing percent sign is dropped before the value reaches setItemRate, so "5%" is
			// stored as "5". A blank rate is left as it is.
			if( !ValueUtil.isBlank( itemRate ) )
			{
				if( itemRate.endsWith( "%" ) == true )
					itemRate = itemRate.substring( 0, itemRate.length() - 1 );
			}
			String itemTaxCode = ctx.getValue( "itemtaxcode", i );
			String itemTaxCodeId = ctx.getValue( "itemtaxcodeid", i );
			String itemAmount = ctx.getValue( "itemamount", i );
			String itemMarkupRate = ctx.getValue( "itemmarkuprate", i );
			String itemMarkupRatePercent = ctx.getValue( "itemmarkupratepercent", i );
			String itemOther1 = ctx.getValue( "itemother1", i );
			String itemOther2 = ctx.getValue( "itemother2", i );
			String itemInventorysiteId = ctx.getValue( "iteminventorysiteid", i );
			String itemInventorysiteName = ctx.getValue( "iteminventorysitename", i );
			String item_behavior = ctx.getValue( "item_behavior", i );

			// Collects each distinct line id seen, null included, because contains and add accept
			// null.
			if( !requestedLineIds.contains( lineId ) )
			{
				requestedLineIds.add( lineId );
			}

			// Starts as the row number. Mode 1 replaces it with the matched line's position or
			// with the index of a newly appended line, and mode 0 uses it directly, because each
			// row appends exactly one line.
			int indexToUpdate = i;
			if( getRequestMode() == 1 )
			{
				// Checked before any line is touched, so a missing behavior on any row stops the
				// request with no further rows applied. It also guards the toUpperCase calls below
				// against null.
				if( ValueUtil.isBlank( item_behavior ) == true )
					throw new QbRequestException(
					    "The item_behavior must be specified for Update items." );

				// A row that names a group or a line id is offered to addLineItemGroup first. When
				// that call returns true, the row is fully handled through the groups vector and
				// the plain-line logic below is skipped.
				if( ( ValueUtil.isBlank( itemGroupName ) == false
				    || ValueUtil.isBlank( itemGroupId ) == false || ValueUtil.isBlank( lineId ) == false )
				    && addLineItemGroup( groups, 2, ctx, i ) )
				{
					continue;
				}

				// Any behavior other than ADD, compared case-insensitively, takes this path, so
				// DELETE and UPDATE both require an existing line id.
				if( item_behavior.toUpperCase().equals( "ADD" ) == false )
				{
					if( ValueUtil.isBlank( lineId ) == true )
						throw new QbRequestException( "The itemlineid must be specified for update or delete line items." );

					// update or delete items
					requestedLineIdsStr += lineId + ",";
					// Declared outside the for loop so that the check after it can tell whether
					// the loop ran to the end without a match.
					int index = 0;
					// Non-ADD rows are looked up by line id in the current list, as earlier rows
					// may have removed lines, and indexToUpdate becomes that position rather than
					// the row number i.
					for( index = 0; index < txn.getItemCount(); index++ )
					{
						if( lineId.equals( txn.getLineItemId( index ) ) == true )
						{
							indexToUpdate = index;
							break;
						}
					}
					// The loop runs to the end only when no line id matched, so an unknown
					// line id stops the whole request here.
					if( index == txn.getItemCount() )
						throw new QbRequestException( "The line item of lineid " + lineId + " can not be found." );
				}
				else
				{
					// New lines get line id -1, which setLineId writes below. indexToUpdate points
					// at the slot that addLineItem is about to create, since the current count
					// equals the new last index.
					lineId = "-1";
					indexToUpdate = txn.getItemCount();
					txn.addLineItem();
				}

				// Removing the line shifts later positions down by one. This is why the non-ADD
				// lookup above searches by id on every row instead of trusting the row number.
				if( item_behavior.toUpperCase().equals( "DELETE" ) == true )
				{
					txn.removeLineItem( indexToUpdate );
					continue;
				}
				else if( item_behavior.toUpperCase().equals( "UPDATE" ) == true )
				{
					// On UPDATE, a missing group or item reference is filled from the existing
					// line. This lets the group-or-item choice below follow the line's current
					// kind. Only null is replaced; an empty string sent by the caller stays as
					// sent. An item given by name or id alone replaces the line's item.
					if( itemGroupName == null )
						itemGroupName = txn.getItemGroupName( indexToUpdate );
					if( itemGroupId == null )
						itemGroupId = txn.getItemGroupId( indexToUpdate );
					if( itemName == null && itemId == null )
						itemId = txn.getItemId( indexToUpdate );
				}
				// Reached only for ADD and UPDATE rows. It writes "-1" on new lines and the
				// caller's id back onto updated ones.
				txn.setLineId( indexToUpdate, lineId );
			}
			else if( getRequestMode() == 0 )
				txn.addLineItem();

			// Groups win when both kinds are given. With neither a group nor an item reference,
			// isGroup stays false and the row takes the plain-item branch, which can still set
			// quantity, rate and the other columns.
			boolean isGroup = false;
			if( ValueUtil.isBlank( itemGroupName ) == false || ValueUtil.isBlank( itemGroupId ) == false )
				isGroup = true;
			else if( ValueUtil.isBlank( itemName ) == false || ValueUtil.isBlank( itemId ) == false )
				isGroup = false;

			// Quantity and unit of measure are applied to both group and item lines, because they
			// sit before the isGroup split.
			if( ValueUtil.isBlank( itemQuantity ) == false )
				txn.setItemQuantity( indexToUpdate, itemQuantity );
			if( isSpecified( itemUOM ) == true )
				txn.setItemUOM( indexToUpdate, itemUOM );

			// set general items
			if( isGroup == true )
			{
				// On a group line only the group reference is set. Description, class, rate,
				// amount and the other item columns from the row are ignored.
				if( ValueUtil.isBlank( itemGroupName ) == false )
					txn.setItemGroupName( indexToUpdate, itemGroupName );
				if( ValueUtil.isBlank( itemGroupId ) == false )
					txn.setItemGroupId( indexToUpdate, itemGroupId );
			}
			else
			{
				if( ValueUtil.isBlank( itemName ) == false )
					txn.setItemName( indexToUpdate, itemName );
				if( ValueUtil.isBlank( itemId ) == false )
					txn.setItemId( indexToUpdate, itemId );
				if( isSpecified( itemDescription ) == true )
					txn.setItemDescription( indexToUpdate, itemDescription );
				if( isSpecified( itemClass ) == true )
					txn.setItemClass( indexToUpdate, itemClass );
				if( isSpecified( itemClassId ) == true )
					txn.setItemClassId( indexToUpdate, itemClassId );
				if( isSpecified( itemServiceDate ) == true )
					txn.setItemServiceDate( indexToUpdate, formatDate( itemServiceDate ) );
				if( isSpecified( itemOverrideAccount ) == true )
					txn.setItemOverrideAccount( indexToUpdate, itemOverrideAccount );
				if( isSpecified( itemOverrideAccountId ) == true )
					txn.setItemOverrideAccountId( indexToUpdate, itemOverrideAccountId );
				// An explicit amount is applied only when no rate percent is given. For example,
				// amount 10.00 with rate percent 5 leaves the amount unset, because a percentage
				// line gets its amount from the preceding item.
				if( ValueUtil.isBlank( itemAmount ) == false
				    && ValueUtil.isBlank( itemRatePercent ) == true )
					txn.setItemAmount( indexToUpdate, itemAmount );
				if( isSpecified( itemTaxCode ) == true )
					txn.setItemTaxCode( indexToUpdate, itemTaxCode );
				if( isSpecified( itemTaxCodeId ) == true )
					txn.setItemTaxCodeId( indexToUpdate, itemTaxCodeId );
				if( isSpecified( itemOther1 ) == true )
					txn.setItemOther1( indexToUpdate, itemOther1 );
				if( isSpecified( itemOther2 ) == true )
					txn.setItemOther2( indexToUpdate, itemOther2 );
				// Inventory site values use an indexed option name, LineItems[n].InventorySiteId
				// or InventorySiteName, the same form that fillLineItemRows reads back for output.
				if( isSpecified( itemInventorysiteId ) == true )
					txn.option( "LineItems[" + indexToUpdate + "].InventorySiteId="
					    + itemInventorysiteId );
				if( isSpecified( itemInventorysiteName ) == true )
					txn.option( "LineItems[" + indexToUpdate + "].InventorySiteName="
					    + itemInventorysiteName );

				// Rate takes precedence over rate percent. When both are given, only the rate is
				// set.
				if( ValueUtil.isBlank( itemRate ) == false )
					txn.setItemRate( indexToUpdate, itemRate );
				else if( ValueUtil.isBlank( itemRatePercent ) == false )
					txn.setItemRatePercent( indexToUpdate, itemRatePercent );
				// Markup follows the same rule: the flat markup rate wins over the markup
				// percentage when both are present.
				if( ValueUtil.isBlank( itemMarkupRate ) == false )
					txn.setItemMarkupRate( indexToUpdate, itemMarkupRate );
				else if( ValueUtil.isBlank( itemMarkupRatePercent ) == false )
					txn.setItemMarkupRatePercent( indexToUpdate, itemMarkupRatePercent );
			} // end if isgroup )

			// on update without an amount or rate percent, recompute the
			// amount from the item's rate and quantity
			if( getRequestMode() == 1 && item_behavior.toUpperCase().equals( "UPDATE" ) == true )
			{
				// Runs only when the caller gave neither an amount nor a rate percent, so an
				// explicit amount or a percentage line is never overwritten.
				if( ValueUtil.isBlank( itemAmount ) && ValueUtil.isBlank( itemRatePercent ) )
				{
					// The rate and quantity come from the line as it now stands, after this row's
					// changes. For example, rate 2.50 and quantity 4 give 10.0, which formatAmount
					// turns into the stored text.
					double amount = 0.0, rate = 0.0, quantity = 0.0;
					rate = parseAmount( txn.getItemRate( indexToUpdate ) );
					quantity = parseAmount( txn.getItemQuantity( indexToUpdate ) );
					// If either parsed value is negative, nothing is written and the line keeps
					// its previous amount.
					if( rate >= 0 && quantity >= 0 )
					{
						amount = rate * quantity;
						txn.setItemAmount( indexToUpdate, formatAmount( amount ) );
					}
				}
			}

		}

		// The group and absent-line passes run only in mode 1, after every row has been applied,
		// so they see the final line list.
		if( getRequestMode() == 1 )
		{
			for( int i = 0; i < groups.size(); i++ )
			{
				int itemCount = txn.getItemCount();
				LineItemGroup group = (LineItemGroup) ( groups.get( i ) );
				String groupLineId = group.getLineId();
				// A group with a real line id is matched to its line by id, and its id is added to
				// the requested list so that the absent-line pass keeps it. A group with no
				// matching line is passed over silently.
				if( !groupLineId.equals( "-1" ) )
				{
					requestedLineIdsStr += groupLineId + ",";// to mark this
																// group lineid
					for( int j = 0; j < itemCount; j++ )
					{
						if( groupLineId.equals( txn.getLineItemId( j ) ) )
						{
							txn.setLinkedItemName( j, group.getValue() );
							break;
						}
					}
				}
				else
				// add a new group.
				{
					// A new group gets a fresh line, and itemCount, read before addLineItem, is
					// exactly that new line's index.
					txn.addLineItem();
					txn.setLinkedItemName( itemCount, group.getValue() );
				}
			}
			// get delete absent lines option
			if( getRequestMode() == 1
			    && ValueUtil.isBlank( ctx.getValue( "deleteabsentlines" ) ) == false
			    && ctx.getValue( "deleteabsentlines" ).toLowerCase().contains( "estimatelineitems" ) )
			{

				// Lines are removed only when deleteabsentlines contains "estimatelineitems",
				// compared case-insensitively. A snapshot line is removed when its id is not one
				// of the comma-joined list of ids named by this request.
				for( int i = 0; i < originalLineIds.length; i++ )
				{
					String originalId = originalLineIds[i];
					// Prefixing a comma lets the first entry match as well. With "A,C," and
					// original id B, the search for ",B," in ",A,C," fails, so B is removed.
					if( ( "," + requestedLineIdsStr ).indexOf( "," + originalId + "," ) == -1 )
					{// delete original lines not mentioned in the request
						// The original line is looked up again by id, because earlier deletes and
						// additions have moved positions since the snapshot was taken.
						for( int j = 0; j < txn.getItemCount(); j++ )
						{
							if( originalId.equals( txn.getLineItemId( j ) ) )
							{
								txn.removeLineItem( j );
								break;
							}
						}
					}
				}
			}
			// Checked after every change, including DELETE rows and absent-line removal, so a
			// request may not leave the transaction without any lines.
			if( txn.getItemCount() == 0 )
				throw new QbRequestException( "You may not delete the last Line Item " + "in "
				    + "a Transaction. If you need to delete the transaction, perform a delete using the Transaction Id." );
		}

	}

	//==========================================================================
	protected void applyCustomFields( RequestContext ctx, TxnRequest txn )
		throws QbException
	//==========================================================================
	{
		// The number of custom-field rows is taken from the customfield_name column. With none,
		// the transaction's custom fields are not touched at all.
		int count = ctx.getCount( "customfield_name" );
		boolean markChanges = false;
		// Marked once before any field is added when rows exist, and again afterwards if at least
		// one named field was actually added.
		if( count > 0 )
			txn.markCustomFields( txn.getTxnId() );
		for( int i = 0; i < count; i++ )
		{
			String name = ctx.getValue( "customfield_name", i );
			// Rows with a blank name are skipped, and a missing value is stored as an empty string
			// rather than as null.
			if( !ValueUtil.isBlank( name ) )
			{
				String value = ctx.getValue( "customfield_value", i );
				txn.addCustomField( name, value != null ? value : "" );
				markChanges = true;
			}
		}
		if( markChanges == true )
			txn.markCustomFields( txn.getTxnId() );
	}

	//==========================================================================
	protected void fillResponse( RequestContext ctx, TxnRequest txn )
		throws QbException
	//==========================================================================
	{
		// An empty field list means no filter: fillTxnHeaderFields writes every header value when
		// the list is empty.
		fillResponseFields( ctx, txn, new Vector<String>() );
	}

	//==========================================================================
	protected void fillResponseFields( RequestContext ctx,
	    TxnRequest txn, Vector<String> responseFields ) throws QbException
	//==========================================================================
	{
		// An empty rest-rows string is what gets stored as rows@next on each emitted row.
		fillResponseRows( ctx, txn, "", responseFields );
	}

	//==========================================================================
	protected void fillResponseRows( RequestContext ctx,
	    TxnRequest txn, String restRowsStr,
	    Vector<String> responseFields ) throws QbException
	//==========================================================================
	{
		// The raw response is logged before any output is written, whichever output shape is
		// chosen.
		logResponse( ctx, txn );

		// The match is exact and case-sensitive. lineitem gives one row per line item or group
		// sub-item, linkedtxn gives one row per linked transaction, and any other value, including
		// none, gives a single summary row.
		String outputItem = ctx.getValue( "outputitem" );
		if( ValueUtil.isBlank( outputItem ) == false
		    && outputItem.equals( "lineitem" ) )
			fillLineItemRows( ctx, txn, true, restRowsStr, responseFields );
		else if( ValueUtil.isBlank( outputItem ) == false
		    && outputItem.equals( "linkedtxn" ) )
			fillLinkedTxnRows( ctx, txn, true, restRowsStr, responseFields );
		else
		{
			// In the summary shape the line and linked-transaction values are written as # columns
			// without closing rows, and the single nextRow below closes the whole summary.
			fillTxnHeaderFields( ctx, txn, responseFields );
			fillLineItemRows( ctx, txn, false, restRowsStr, responseFields );
			fillLinkedTxnRows( ctx, txn, false, restRowsStr, responseFields );

			ctx.setValue( "rows@next", restRowsStr );
			ctx.nextRow();
		}
	}

	//==========================================================================
	private void fillTxnHeaderFields( RequestContext ctx, TxnRequest txn,
	    Vector<String> responseFields ) throws QbException
	//==========================================================================
	{
		// Each block is written when the list is empty or contains its field name. Names such as
		// CustomerRef or TermsRef control a pair of id and name columns together.
		int size = responseFields.size();
		if( size == 0 || responseFields.contains( "TxnID" ) )
			ctx.setValue( "id", txn.getTxnId() );
		if( size == 0 || responseFields.contains( "RefNumber" ) )
			ctx.setValue( "referencenumber", txn.getRefNumber() );
		if( size == 0 || responseFields.contains( "CustomerRef" ) )
		{
			ctx.setValue( "customerid", txn.getCustomerId() );
			ctx.setValue( "customername", txn.getCustomerName() );
		}
		// Blank dates are left unset instead of being written as empty values. TimeCreated and
		// TimeModified below follow the same rule.
		if( ( size == 0 || responseFields.contains( "TxnDate" ) )
		    && !ValueUtil.isBlank( txn.getTxnDate() ) )
			ctx.setValue( "date", txn.getTxnDate() );
		if( ( size == 0 || responseFields.contains( "DueDate" ) )
		    && !ValueUtil.isBlank( txn.getDueDate() ) )
			ctx.setValue( "duedate", txn.getDueDate() );
		if( size == 0 || responseFields.contains( "PONumber" ) )
			ctx.setValue( "ponumber", txn.getPoNumber() );
		if( size == 0 || responseFields.contains( "TermsRef" ) )
		{
			ctx.setValue( "termsid", txn.getTermsId() );
			ctx.setValue( "terms", txn.getTerms() );
		}
		if( size == 0 || responseFields.contains( "Memo" ) )
			ctx.setValue( "memo", txn.getMemo() );
		// The boolean is written as its Java text, true or false.
		if( size == 0 || responseFields.contains( "IsActive" ) )
			ctx.setValue( "isactive", "" + txn.isActive() );
		if( size == 0 || responseFields.contains( "IsTaxIncluded" ) )
			ctx.setValue( "istaxincluded", txn.option( "IsTaxIncluded" ) );
		if( size == 0 || responseFields.contains( "CustomerMsgRef" ) )
		{
			ctx.setValue( "messageid", txn.getMessageId() );
			ctx.setValue( "message", txn.getMessage() );
		}
		if( size == 0 || responseFields.contains( "SalesRepRef" ) )
		{
			ctx.setValue( "salesrepid", txn.getSalesRepId() );
			ctx.setValue( "salesrep", txn.getSalesRep() );
		}
		if( size == 0 || responseFields.contains( "ClassRef" ) )
		{
			ctx.setValue( "classid", txn.option( "ClassId" ) );
			ctx.setValue( "class", txn.option( "ClassName" ) );
		}
		if( size == 0 || responseFields.contains( "TemplateRef" ) )
		{
			ctx.setValue( "templateid", txn.option( "TemplateId" ) );
			ctx.setValue( "template", txn.option( "TemplateName" ) );
		}
		if( size == 0 || responseFields.contains( "TotalAmount" ) )
			ctx.setValue( "totalamount", txn.getTotalAmount() );
		// The billing address comes from a getter, while the shipping address is read from the
		// ShippingAddress option. Both are expanded into prefixed columns by setAddressOutputs.
		if( size == 0 || responseFields.contains( "BillAddress" ) )
			setAddressOutputs( ctx, "billing", txn.getBillAddress() );
		if( size == 0 || responseFields.contains( "ShipAddress" ) )
			setAddressOutputs( ctx, "shipping",
			    txn.option( "ShippingAddress" ) );
		if( size == 0 || responseFields.contains( "Subtotal" ) )
			ctx.setValue( "subtotal", txn.getSubtotal() );
		if( size == 0 || responseFields.contains( "FOB" ) )
			ctx.setValue( "fob", txn.option( "FOB" ) );
		if( size == 0 || responseFields.contains( "Other" ) )
			ctx.setValue( "other", txn.option( "Other" ) );
		if( size == 0 || responseFields.contains( "SalesTaxTotal" ) )
			ctx.setValue( "tax", txn.getSalesTaxTotal() );
		if( size == 0 || responseFields.contains( "ItemSalesTaxRef" ) )
		{
			ctx.setValue( "taxitemid", txn.getTaxItemId() );
			ctx.setValue( "taxitem", txn.getTaxItemName() );
		}
		if( size == 0 || responseFields.contains( "SalesTaxPercentage" ) )
			ctx.setValue( "taxpercent",
			    txn.option( "SalesTaxPercentage" ) );
		if( size == 0 || responseFields.contains( "ExchangeRate" ) )
			ctx.setValue( "exchangerate",
			    txn.option( "ExchangeRate" ) );
		if( ( size == 0 || responseFields.contains( "TimeCreated" ) )
		    && !ValueUtil.isBlank( txn.option( "TimeCreated" ) ) )
			ctx.setValue( "timecreated",
			    txn.option( "TimeCreated" ) );
		if( ( size == 0 || responseFields.contains( "TimeModified" ) )
		    && !ValueUtil.isBlank( txn.option( "TimeModified" ) ) )
			ctx.setValue( "timemodified",
			    txn.option( "TimeModified" ) );
		if( size == 0 || responseFields.contains( "TxnNumber" ) )
			ctx.setValue( "txnnumber",
			    txn.option( "TransactionNumber" ) );
		if( size == 0 || responseFields.contains( "CustomerSalesTaxCodeRef" ) )
		{
			ctx.setValue( "customersalestaxid",
			    txn.option( "CustomerSalesTaxId" ) );
			ctx.setValue( "customersalestaxname",
			    txn.option( "CustomerSalesTaxName" ) );
		}
		// IsToBeEmailed is not read from the transaction. It is parsed from the raw response text
		// with length limits turned off, and it is gated by the Notes field name.
		if( size == 0 || responseFields.contains( "Notes" ) )
		{
			ResponseParser parser = new ResponseParser();
			parser.setOption( "EnforceMaxLength=False" );
			parser.parse( txn.getResponseText() );
			ctx.setValue( "istobeemailed",
			    parser.getValue( "IsToBeEmailed" ) );
		}
		if( size == 0 || responseFields.contains( "EditSequence" ) )
			ctx.setValue( "editsequence",
			    txn.option( "EditSequence" ) );
		// The linked-transaction count and the line-item count are also written only when the list
		// is empty or contains Notes.
		if( size == 0 || responseFields.contains( "Notes" ) )
		{
			int count = txn.getTxnLinkCount();
			ctx.setValue( "transactioncount", count + "" );
		}
		if( size == 0 || responseFields.contains( "Notes" ) )
		{
			int count = txn.getItemCount();
			ctx.setValue( "itemcount", count + "" );
		}

		// Custom fields are written from the raw response on every call, whatever the field list
		// says.
		setCustomFieldOutputs( ctx, txn.getResponseText() );
	}

	//==========================================================================
	private void fillLinkedTxnRows( RequestContext ctx, TxnRequest txn,
	    boolean rowGenerating, String restRowsStr,
	    Vector<String> responseFields ) throws QbException
	//==========================================================================
	{
		// Writes one set of # columns per linked transaction. The reference number, type and
		// amount are turned into text by concatenating an empty string.
		for( int index = 0; index < txn.getTxnLinkCount(); index++ )
		{
			ctx.setValue( "transactionid#", txn.getTransactionId( index ) );
			if( ValueUtil.isBlank( txn.getTransactionDate( index ) ) == false )
				ctx.setValue( "transactiondate#", txn.getTransactionDate( index ) );
			ctx.setValue( "transactionlinktype#", txn.getTransactionLinkType( index ) );
			ctx.setValue( "transactionreferencenumber#",
			    txn.getTransactionReferenceNumber( index ) + "" );
			ctx.setValue( "transactiontype#",
			    txn.getTransactionType( index ) + "" );
			ctx.setValue( "transactionamount#",
			    txn.getTransactionAmount( index ) + "" );
			// In row mode each linked transaction becomes its own row, and the header columns are
			// written again before nextRow so that every row carries them.
			if( rowGenerating )
			{
				fillTxnHeaderFields( ctx, txn, responseFields );
				ctx.setValue( "rows@next", restRowsStr );
				ctx.nextRow();
			}
		}
	}

	//==========================================================================
	private void fillLineItemRows( RequestContext ctx, TxnRequest txn, boolean rowGenerating, String restRowsStr,
	    Vector<String> responseFields ) throws QbException
	//==========================================================================
	{
		// A plain line gives one output row. A group line gives one row for the group, followed by
		// one row for each of its sub-items.
		for( int i = 0; i < txn.getItemCount(); i++ )
		{
			ctx.setValue( "itemid#", txn.getItemId( i ) );
			ctx.setValue( "itemlineid#", txn.getLineItemId( i ) );
			ctx.setValue( "itemname#", txn.getItemName( i ) );
			ctx.setValue( "itemgroup#", txn.getItemGroupName( i ) );
			ctx.setValue( "itemgroupid#", txn.getItemGroupId( i ) );
			// for UOM
			ctx.setValue( "itemunitofmeasure#", txn.getItemUOM( i ) );
			ctx.setValue( "itemratepercent#", txn.getItemRatePercent( i ) );
			ctx.setValue( "itemclass#", txn.getItemClass( i ) );
			ctx.setValue( "itemclassid#", txn.getItemClassId( i ) );
			ctx.setValue( "itemservicedate#", txn.getItemServiceDate( i ) );
			ctx.setValue( "itemoverrideaccount#", txn.getItemOverrideAccount( i ) );
			ctx.setValue( "itemoverrideaccountid#", txn.getItemOverrideAccountId( i ) );
			ctx.setValue( "itemdescription#", txn.getItemDescription( i ) );
			ctx.setValue( "itemquantity#", txn.getItemQuantity( i ) );

			// A trailing percent sign is stripped, the same as on input, so the rate column always
			// holds the bare number.
			String itemRate = txn.getItemRate( i );
			if( ValueUtil.isBlank( itemRate ) == false )
			{
				if( itemRate.endsWith( "%" ) == true )
					itemRate = itemRate.substring( 0, itemRate.length() - 1 );
			}
			ctx.setValue( "itemrate#", itemRate );

			ctx.setValue( "itemtaxcode#", txn.getItemTaxCode( i ) );
			ctx.setValue( "itemtaxcodeid#", txn.getItemTaxCodeId( i ) );

			ctx.setValue( "itemother1#", txn.getItemOther1( i ) );
			ctx.setValue( "itemother2#", txn.getItemOther2( i ) );
			ctx.setValue( "itemmarkuprate#", txn.getItemMarkupRate( i ) );
			ctx.setValue( "itemmarkupratepercent#", txn.getItemMarkupRatePercent( i ) );
			// Inventory sites are read back through the same indexed option names that
			// applyLineItems writes.
			ctx.setValue
			(
				"iteminventorysiteid#",
				txn.option( "LineItems[" + i + "].InventorySiteId" )
			);
			ctx.setValue
			(
				"iteminventorysitename#",
				txn.option( "LineItems[" + i + "].InventorySiteName" )
			);
			// The unit-of-measure set id and name use the form LineItems.OverrideUOMSetId[n], with
			// the index after the property name, unlike the inventory site options above.
			ctx.setValue
			(
			    "ItemUOMSetListID#",
			    txn.option( "LineItems.OverrideUOMSetId[" + i + "]" )
			);
			ctx.setValue
			(
			    "ItemUOMSetFullName#",
			    txn.option( "LineItems.OverrideUOMSetName[" + i + "]" )
			);

			// A group line is detected by a non-blank group name. Its amount and sub-items come
			// from a LineItemGroup built from the line's custom fields, not from the line's own
			// amount.
			if( !ValueUtil.isBlank( txn.getItemGroupName( i ) ) )
			{
				LineItemGroup lig = new LineItemGroup();
				lig.setType( 2 );
				lig.setDefaults( txn.getDefaults() );
				lig.setCustomFields( txn.getItemCustomFields( i ) );
				ctx.setValue( "itemamount#", lig.getAmount() );
				ctx.setValue( "itemcustomfields#", formatGroupCustomFields( ctx, txn.getItemCustomFields( i ), true ) );

				// The group's own row is emitted before its sub-items, so the sub-item rows follow
				// their group in the output order.
				if( rowGenerating )
				{
					fillTxnHeaderFields( ctx, txn, responseFields );
					ctx.setValue( "rows@next", restRowsStr );
					ctx.nextRow();
				}
				// Each sub-item overwrites the same # columns with its own values. The group name
				// and id columns repeat on every sub-item.
				for( int j = 0; j < lig.getItemCount(); j++ )
				{
					// item group item amount
					ctx.setValue( "itemamount#", lig.getItemAmount( j ) );
					ctx.setValue( "itemid#", lig.getItemId( j ) );
					ctx.setValue( "itemlineid#", lig.getItemLineId( j ) );
					ctx.setValue( "itemname#", lig.getItemName( j ) );
					ctx.setValue( "itemgroup#", lig.getGroupName() );
					ctx.setValue( "itemgroupid#", lig.getGroupId() );
					// for UOM
					ctx.setValue( "itemunitofmeasure#", lig.getItemUOM( j ) );
					ctx.setValue( "itemratepercent#", lig.getItemRatePercent( j ) );
					ctx.setValue( "itemclass#", lig.getItemClass( j ) );
					ctx.setValue( "itemclassid#", lig.getItemClassId( j ) );
					ctx.setValue( "itemservicedate#", lig.getItemServiceDate( j ) );
					ctx.setValue( "itemoverrideaccount#", lig.getItemOverrideAccount( j ) );
					ctx.setValue( "itemoverrideaccountid#", lig.getItemOverrideAccountId( j ) );

					ctx.setValue( "itemdescription#", lig.getItemDescription( j ) );
					ctx.setValue( "itemquantity#", lig.getItemQuantity( j ) );

					itemRate = lig.getItemRate( j );
					if( ValueUtil.isBlank( itemRate ) == false )
					{
						if( itemRate.endsWith( "%" ) == true )
							itemRate = itemRate.substring( 0, itemRate.length() - 1 );
					}
					ctx.setValue( "itemrate#", itemRate );
					ctx.setValue( "itemtaxcode#", lig.getItemTaxCode( j ) );
					ctx.setValue( "itemtaxcodeid#", lig.getItemTaxCodeId( j ) );
					ctx.setValue( "itemother1#", lig.getItemOther1( j ) );
					ctx.setValue( "itemother2#", lig.getItemOther2( j ) );
					// Sub-items have no markup values of their own here, so both markup columns
					// are set to empty strings.
					ctx.setValue( "itemmarkuprate#", "" );
					ctx.setValue( "itemmarkupratepercent#", "" );
					ctx.setValue( "itemcustomfields#", formatItemCustomFields( ctx, lig.getItemCustomFields( j ) ) );
					ctx.setValue( "ItemIsGetPrintItemsInGroup#", lig.isPrintItemsInGroup() + "" );
					if( rowGenerating )
					{
						fillTxnHeaderFields( ctx, txn, responseFields );
						ctx.setValue( "rows@next", restRowsStr );
						ctx.nextRow();
					}
				}
			}
			else
			{
				// For a plain line the amount is the line's own amount, and its custom fields are
				// formatted with the item formatter rather than the group one.
				ctx.setValue( "itemcustomfields#", formatItemCustomFields( ctx, txn.getItemCustomFields( i ) ) );
				ctx.setValue( "itemamount#", txn.getItemAmount( i ) );
				if( rowGenerating )
				{
					fillTxnHeaderFields( ctx, txn, responseFields );
					ctx.setValue( "rows@next", restRowsStr );
					ctx.nextRow();
				}
			}
		}
	}

	//==========================================================================
	protected void logRequest( RequestContext ctx, TxnRequest txn )
		throws QbException
	//==========================================================================
	{
		// Nothing is logged unless a log file path is given.
		String fileName = ctx.getValue( "logfile" );
		if( !ValueUtil.isBlank( fileName ) )
		{
			String logMessage = "";
			// Modes 1 and 0 log the full request text with an update or add label. Any other mode
			// logs only the class name, without the request text.
			if( getRequestMode() == 1 )
			{
				logMessage = "Update request:\r\n" + txn.getRequestText() + "\r\n";
			}
			else if( getRequestMode() == 0 )
			{
				logMessage = "Add request:\r\n" + txn.getRequestText() + "\r\n";
			}
			else
			{
				logMessage = ValueUtil.className( this )
				    + " request sent:\r\n";

			}
			// Written at level 2 through a logger looked up by path, with a blank line first to
			// separate entries.
			FileLogger logger = FileLogger.forPath( fileName );
			logger.log( 2, "\r\n" + logMessage );
		}
	}

	//==========================================================================
	protected void logResponse( RequestContext ctx, TxnRequest txn )
		throws QbException
	//==========================================================================
	{
		// Uses the same logfile path and level as logRequest, so requests and responses share one
		// log.
		String fileName = ctx.getValue( "logfile" );
		if( !ValueUtil.isBlank( fileName ) )
		{
			FileLogger logger = FileLogger.forPath( fileName );
			logger.log( 2, "\r\nResponse:\r\n" + txn.getResponseText() );
		}
	}

	@Override
	// ==========================================================================
	protected void applyRecordToFile( RequestContext ctx, TxnRequest txn )
	    throws QbException
	// ==========================================================================
	{
		// Set only when the value is non-blank. The path is wrapped in double quotes inside the
		// option, so a value containing spaces stays in one piece.
		String recordToFile = ctx.getValue( "recordtofile" );
		if( !ValueUtil.isBlank( recordToFile ) )
			txn.option( "RecordToFile=\"" + recordToFile + "\"" );
	}

}
