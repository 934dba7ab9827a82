/*
 * Reads object ids, one per line, from the file named by args[0] and migrates them in batches of
 * 100. Each batch is loaded with one select query, then each object is passed to
 * MigCommon.getNewSRObjectListAfterBranching inside its own transaction. When
 * MigCommon.BinaryExpression is set afterwards, it is written to the object's V_Expression
 * attribute. Successes are committed; failures are logged through MigCommon.logErrorObjects and
 * aborted, using helpers that share the contextStarted flag. Batch results are summed into a total
 * migrated and failed report.
 */
import com.matrixone.jsystem.util.Sys;
import com.matrixone.plmql.DataMigrationWriter;
import com.matrixone.plmql.MigCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MatrixWriter;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class emxConfigMigration_Effectivity_Branching_mxJPO{
	/**
	 * Set by mxMain before anything else writes to it.
	 */
	public DataMigrationWriter writer ;
	/**
	 * Tracks whether the open transaction was begun by startContext. abortContext acts only when
	 * it is true.
	 */
	private boolean  contextStarted = false;
	//**********************************************************************************************
	//                       Constructors
	//***********************************************************************************************
	public emxConfigMigration_Effectivity_Branching_mxJPO (){

	}

	public emxConfigMigration_Effectivity_Branching_mxJPO (Context context , String[] args ) throws Exception{

	}

	/**
	 * args[0] must name the id file; with no arguments this fails before migration begins. Returns
	 * 0 regardless of per-object failures.
	 */
	public int mxMain(Context context , String[] args ) throws Exception{

		writer = new DataMigrationWriter(new MatrixWriter(context));
		writer.writeln("emxConfigMigration_Effectivity_mxJPO.mxMain start");

		MigCommon.Ren_Migration = Boolean.parseBoolean(Sys.getEnvEx("CGE_MigRen"));
		MigCommon.Ren_Migration = true;
		// Tracing is on when CGE_TraceOn is defined, with any value.
		MigCommon.TraceOn = null != Sys.getEnvEx("CGE_TraceOn");
										
		writer.writeln("Trace CGE: " + MigCommon.TraceOn );

		String fn = args[0];
		writer.writeln(" File name = " + fn);

		ProcessDataFromFile(context, fn);

		writer.writeln("emxConfigMigration_Effectivity_Branching_mxJPO.mxMain end");
		return 0;
	}

	/**
	 * Collects lines into groups of 100 and passes each full group, plus any final remainder, to
	 * processBatchData. Blank lines are sent as ids too.
	 */
	private void ProcessDataFromFile(Context context,String fn) throws FileNotFoundException, IOException, MatrixException{

		StringList objectList = new StringList();
		StringList objectSelects = new StringList();

		objectSelects.add("id");
		objectSelects.add("type");
		objectSelects.add("name");
		objectSelects.add("vault");
		objectSelects.add("revision");
		objectSelects.add("physicalid");
		objectSelects.add("logicalid");
		objectSelects.add("majorid");
		objectSelects.add("attribute[VPMCfgCoreExpression.V_Expression]");
		objectSelects.add("paths[SemanticRelation].path.element.physicalid");
		objectSelects.add("paths[SemanticRelation].path.element.logicalid");
		objectSelects.add("paths[SemanticRelation].path.element.type");
		objectSelects.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
		objectSelects.add("paths[SemanticRelation].path.attribute[AppIndex]");
		// The workspace id is selected but not read in this file; it travels with bo1 into
		// MigCommon.
		objectSelects.add("attribute[PLMEntity.workspaceid]");
		objectSelects.add("to[VPLMrel/PLMConnection/V_Owner].from.id");

		int counter=0;
		String inputLine = null;
		int totalMigrated=0;
		int batchCounter = 0;
		File file = new File(fn);
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			// object ids are read line by line and migrated in batches of 100
			while ((inputLine = reader.readLine()) != null)
			{
				counter++;
				objectList.add(inputLine);
				if( counter == 100)
				{
					writer.writeln("migration of n = "+ (batchCounter+1) +"th batch" +" starting ");
					int migrated = processBatchData(context, objectList, objectSelects);
					// Replaced rather than reused, because the old list still holds the ids
					// already sent.
					objectList = new StringList();
					counter = 0;
					batchCounter++;
					totalMigrated += migrated;
					writer.writeln("migration of "+batchCounter+"100 object completed , starting for next 100");
				}
			}
			// Handles the final partial batch, e.g. 30 ids after 200 lines; an empty file skips
			// this and reports 0 and 0.
			if(counter!=0)
			{
				int migrated = processBatchData(context, objectList, objectSelects);
				totalMigrated += migrated;
				writer.writeln("migration of last "+counter+" object completed ");
			}
			// Failed is the number of ids read minus the migrated total. With 230 ids and batch
			// returns of 100, 100 and 29, this shows 229 migrated and 1 failed.
			writer.writeln("\n\nSuccessfully migrated(total): " + (totalMigrated) + "    Failed: " +((batchCounter*100)+counter-totalMigrated));
		}
		catch (FileNotFoundException fileEx)
		{
			throw fileEx;
		}
	}

	/**
	 * Returns only the objects that completed without error. errorFWriter starts null and is
	 * replaced by each logErrorObjects return.
	 */
	private int processBatchData(Context context, StringList objectList, StringList objectSelects) throws IOException, MatrixException {
		FileWriter errorFWriter = null ;
		int counter = 0;
		int goodCount = 0;
		int badCount = 0;
		try
		{

			String[] mxParamArray = objectList.toArray(new String[objectList.size()]);
			startContext(context);
			BusinessObjectWithSelectList selectBusinessObjectData = BusinessObject.getSelectBusinessObjectData(context, mxParamArray, objectSelects);
			BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(selectBusinessObjectData);

			while ( itr.next() ){

				// Starts a transaction only if none is active; after a commit or abort, each
				// object gets a new one here.
				startContext(context );
				// Cleared so that messages left over from the previous object are not logged for
				// this one.
				MigCommon.ErrorMessage = null;
				MigCommon.WarningMessage = null;
				BusinessObjectWithSelect bo1 = itr.obj();
				// A null entry throws outside the per-object catch, so the batch-level handler
				// aborts and the rest of the batch is not processed. Those remaining ids then
				// count as failed in the file total.
				if (bo1 == null)
					throw new Exception("Null object while processing batch.");
				String effectivityID = bo1.getSelectData("id");				
				writer.writeln("\n Processing Effectivity "+(++counter)+" th object of nth batch"+" (ID: "+effectivityID+")");
				
				try
				{
					try{
						// The returned list is not used here; only whether the call throws matters
						// before MigCommon.BinaryExpression is read.
						MigCommon.getNewSRObjectListAfterBranching(context, bo1, writer);
					}catch (Exception e) {
						
						writer.write(e);
						throw new Exception("Failed to convert effectivity ");
					}

					// With no expression, nothing is written, but the object is still counted and
					// committed below.
					if(MigCommon.BinaryExpression != null)
					{
						AttributeType at = new AttributeType("VPMCfgCoreExpression.V_Expression");
						Attribute attribute = new Attribute(at, MigCommon.BinaryExpression);
						AttributeList al = new AttributeList(1);
						al.addElement(attribute); 
						bo1.setAttributes(context,al);
					}
				
				}
				catch (Exception ex)
				{
					writer.writeln("Error while migrating object : "+effectivityID );
					writer.write(ex);
					// A message MigCommon already recorded takes precedence over the exception
					// text.
					if(MigCommon.ErrorMessage == null) MigCommon.ErrorMessage = ex.toString();
					errorFWriter = MigCommon.logErrorObjects(errorFWriter , effectivityID, "PLMCfgEffectivity", MigCommon.ErrorMessage);
					badCount++;
					abortContext(context);
					// Skips the success count and commit below.
					continue;
				}
							
				goodCount++;
				// A failure here leaves the per-object handling and ends the whole batch through
				// the handlers below.
				commitContext(context); 		
			}

			if(errorFWriter != null)
			{
				errorFWriter.flush();
				errorFWriter.close();
			}
			writer.writeln("\n\nSuccessfully migrated fot this batch: " + goodCount + "    Failed: " +badCount);
			if(badCount != 0)
				writer.writeln("\n Please check UnMigratedObjects.log");
		}
		catch (MatrixException e) {
			// Errors outside the per-object handling end the batch and roll back its open
			// transaction; the objects already committed stay counted.
			writer.writeln(" MatrixException found ");
			writer.write(e);
			abortContext(context);
		}
		catch (Exception e)
		{
			writer.writeln(" Exception found ");
			writer.write(e);
			abortContext(context);
		}
		finally
		{
			if(errorFWriter != null)
				errorFWriter.close();
		}

		// Unlike the applicability migration, there is no skipped category, and
		// MigCommon.WarningMessage is never logged.
		return goodCount;
	}

	/**
	 * Begins an update transaction only when none is active, and marks it as started here.
	 */
	private void startContext(Context context) throws MatrixException {
		if (!context.isTransactionActive()) {
			context.start(true, true, true);
			contextStarted = true;
		}
	}
	private void abortContext(Context context) throws MatrixException {
		if (contextStarted) {
			context.abort();
			contextStarted = false;
		}
	}
	/**
	 * Commits any active transaction, whoever began it, and clears the flag.
	 */
	private void commitContext(Context context) throws MatrixException {
		if (context.isTransactionActive()) {
			context.commit();
			contextStarted = false;
		}
	}
} //End of class
