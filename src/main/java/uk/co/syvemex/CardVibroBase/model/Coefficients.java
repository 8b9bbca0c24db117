package uk.co.syvemex.CardVibroBase.model;

class Coefficients
{
	Coefficients()
	{
	}

	/**
	 * Every coefficient starts at zero until it is assigned; the class is package-private.
	 */
	double alpha = 0.00f;
	double beta = 0.00f;
	double gamma = 0.00f;
	double delta = 0.00f;
}
